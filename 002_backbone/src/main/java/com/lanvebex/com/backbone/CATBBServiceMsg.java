package com.lanvebex.com.backbone;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class represents a service message exchanged with the Bus,
 * carrying a service id and a bus descriptor.
 */  
class CATBBServiceMsg
   extends CATBBMessage 
   implements CATIBBStream
{
  /**
   * Service ids. In unstreamData, only 4 and 9 add a trailing int to the reply.
   */
  static int CATBB_GetPrivateBus	= 1 ;
  static int CATBB_NobodyAnswers	= 4 ;
  static int CATBB_IsDeclared		= 9 ;
  int _ServiceId ;
  CATBusDescriptor _BusId ;

  CATBBServiceMsg () {}

  CATBBServiceMsg (int ServiceId, CATBusDescriptor BusId) 
  {
    _ServiceId = ServiceId;
    _BusId = BusId;
  }

 /**
  * Reads the service id and the bus descriptor, then skips a fixed 256-byte block. streamData
  * writes neither that block nor the trailing int.
  */
 public void unstreamData (DataInputStream StreamIn) 
 {
    try 
    {
      _ServiceId = StreamIn.readInt();
      _BusId = new CATBusDescriptor();
      _BusId.unstreamData (StreamIn);      
      
      byte[] table = new byte[256];
      StreamIn.readFully(table);
      
      // These answers carry an extra trailing int, which is read and discarded
      if (_ServiceId == CATBB_NobodyAnswers || _ServiceId == CATBB_IsDeclared) {
        StreamIn.readInt();
      }
    }
    catch (IOException e) { }
  }
  
  public void streamData (DataOutputStream StreamOut) { 

    try {
      StreamOut.writeInt (_ServiceId);
      _BusId.streamData (StreamOut);
    }
    catch (IOException e) {}
  }

  public void setMessageSpecifications () {
    setDestinatorAppClass (CATApplicationClass.CATBBBusClass);
  }
}
