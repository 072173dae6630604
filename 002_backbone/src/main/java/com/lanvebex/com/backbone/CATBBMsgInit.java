/*
 * Builds and encodes the initialisation message for the bus, and decodes its leading fields from a
 * stream. The outbound constructor fills the fields, setMessageSpecifications sets the destination
 * and message class, and streamData writes the fields as fixed-width blocks followed by a short
 * zero, the port and the pid.
 */
package com.lanvebex.com.backbone;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class CATBBMsgInit extends CATBBMessage implements CATIBBStream {
  static int SIZE_HOST_NAME	= 256;
  static int SIZE_USR_NAME	= 50;  
  static int S_MsgLen 		= 528;

  String   _HostName;
  String   _UserName;
  String   _Class;
  int   _Type;
  byte[] _UniqueId;
  int   _Port;
  int   _Pid ;

  CATBBMsgInit (int Type,
 		String HostName, 
 		String UserName,
 		String ApplicationClass,
 		byte[] ApplicationUNID, 
 		int Port)
  {
     _Type     = Type; //DeclareRqst ou FindRqst 
     _HostName = HostName;
  
     // A null or empty name falls back to the fixed default, so streamData never calls getBytes on
     // null.
     if ((UserName == null) || (UserName.equals("")))
     {
       _UserName = "sgt";
     }
     else 
     {
       _UserName = UserName;
     }
     
     _Class = ApplicationClass;
     _UniqueId = new byte[CATBackboneHeader.SIZE_U_ID];
     // Each byte of the id is set to its index.
     for (int i=0; i<CATBackboneHeader.SIZE_U_ID; i++) _UniqueId[i] = (byte)i;
     _Port = Port;
     // No code here sets a real pid, so streamData always writes -1.
     _Pid = -1;
  }

   
  /**
   * Reads the type, host, user, class and id in the order streamData writes them, so the padding
   * bytes stay inside the strings. The short, port and pid that follow are not read, and an
   * IOException partway through leaves the later fields null.
   */
  CATBBMsgInit (DataInputStream StreamIn)
  {
    byte[] table;
   
    try {
	 	    int LenRead = 0;
	         // Type du message
	 	    _Type     = StreamIn.readInt();
	 // Nom de la machine  
            LenRead += 4;
 	    table = new byte[SIZE_HOST_NAME];
 	    StreamIn.readFully(table);
 	    _HostName = new String (table);

 	    LenRead += SIZE_HOST_NAME ;
 
 	//User Name
 	    table = new byte[SIZE_USR_NAME ];
 	    StreamIn.readFully(table);
 	    _UserName = new String(table);

            LenRead += SIZE_USR_NAME;
	    System.out.println("Len read : " + LenRead);
 	    // Nom de l'application
 	    table = new byte[CATBackboneHeader.SIZE_APP_CLASS] ;
 	    StreamIn.readFully(table);
 	    _Class = new String(table);
 	    LenRead += CATBackboneHeader.SIZE_APP_CLASS ;
 	    System.out.println("Len read : " + LenRead);

 	    // ClientID ou UniqueId selon le type du message emis
 	    System.out.println("Len read : " + LenRead);
 	     _UniqueId = new byte [CATBackboneHeader.SIZE_U_ID];
 	     StreamIn.readFully(_UniqueId);
 	    LenRead += CATBackboneHeader.SIZE_U_ID;
 	    System.out.println("Len read : " + LenRead);
 	    
 	    System.out.println("Hostname :["+_HostName+"]");
 	    System.out.println("Username :["+_UserName+"]");
 	    System.out.println("Class    :["+_Class+"]");
 	    System.out.println("Type     : "+_Type);
 	    System.out.println("Unique Id: "+_UniqueId);
 	    System.out.println("Len read : " + LenRead);


    }
    catch (IOException e) { }

  }

  public void unstreamData (DataInputStream	StreamIn) {}

  public void streamData (DataOutputStream StreamOut)
  {
     int i=0;
     byte[] table;
     try {
    	 StreamOut.writeInt(_Type);
    	 
         table = new byte[SIZE_HOST_NAME];
          
         // The padding block is a zero byte followed by underscores. Only its first (width minus
         // name length) bytes are written, so a 5-byte host name is followed by a zero and 250
         // underscores, 256 bytes in all. A name longer than its block gives a negative length,
         // which write rejects with an uncaught IndexOutOfBoundsException.
         for (i=1; i<SIZE_HOST_NAME; i++) table[i] = (byte)'_';
         table[0]=(byte)0;

         // The padding depends on the encoded byte length, not the character count.
         byte[] tHostname = _HostName.getBytes();
        
         StreamOut.write(tHostname,0,tHostname.length);
          
    	 StreamOut.write(table,0,table.length - tHostname.length);
     
         table = new byte [SIZE_USR_NAME];
         for (i=1; i<SIZE_USR_NAME; i++) table[i] = (byte)'_';
         table[0]=(byte)0;
         byte[] tUsername=_UserName.getBytes();
         StreamOut.write(tUsername,0,tUsername.length);
         StreamOut.write(table,0,table.length - tUsername.length); 
         
     
         table = new byte[CATBackboneHeader.SIZE_APP_CLASS];
      
         for (i=1; i<CATBackboneHeader.SIZE_APP_CLASS; i++) table[i] = (byte)'_';
         table[0]=(byte)0;
         byte[] tClass = _Class.getBytes();
         StreamOut.write(tClass, 0, tClass.length);
         StreamOut.write(table,0,table.length - tClass.length);
    
         // Writes exactly SIZE_U_ID bytes, so _UniqueId must be at least that long.
         StreamOut.write(_UniqueId, 0 , CATBackboneHeader.SIZE_U_ID);         

    	 StreamOut.writeShort(0);
    	 StreamOut.writeInt(_Port);
    	 StreamOut.writeInt(_Pid);
       
    }
    catch (IOException e) { }
    }

  /**
   * Routes the message to the bus class and tags it as an initialisation message.
   */
  public void setMessageSpecifications () {
    setDestinatorAppClass (CATApplicationClass.CATBBBusClass);
    setMessageClass (CATMessageClass.InitialisationMsg);
  }


}
