package com.lanvebex.com.backbone;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * This class represents the message sent by the Application to FindByTrader.
 * It carries no data of its own.
 */

class CATBBFindAppMessage extends CATBBMessage implements CATIBBStream {

  /**
   * Message with an empty body: nothing is read from or written to the stream.
   */
  public CATBBFindAppMessage () {
  }

  public void unstreamData (DataInputStream	StreamIn) { }

  public void streamData (DataOutputStream StreamOut) { }

  public void setMessageSpecifications () { }

}
