package com.lanvebex.com.backbone;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base of every message. A message class also implements CATIBBStream, which writes and reads its
 * body, and has a constructor with no argument, which the reader calls.
 */
public abstract class CATBBMessage {

  String _MessageClass = getClass ().getName ();
  String _DestinatorAppClass = "";
  int    _Specifiers = 0;

  CATICommunicator   _AnswerCommunicator;
  CATBackboneHeader  _AnswerHeader;

  public String getMessageClass () {
    return _MessageClass;
  }

  public void setMessageClass (String MessageClass) {
    _MessageClass = MessageClass;
  }

  public String getDestinatorAppClass () {
    return _DestinatorAppClass;
  }

  public void setDestinatorAppClass (String AppClass) {
    _DestinatorAppClass = AppClass;
  }

  /**
   * Adds a CATMsgSpecifiers flag; the flags set before are kept.
   */
  public void setMessageSpecifier (int Specifier) {
    _Specifiers |= Specifier;
  }

  /**
   * Writes this message as one frame, to the destinator its specifications set.
   */
  public void send (DataOutputStream StreamOut) throws CATBackboneException {
    ((CATIBBStream) this).setMessageSpecifications ();
    write (StreamOut);
  }

  /**
   * Writes this message as one frame, to the application class given.
   */
  public void send (String AppClass, DataOutputStream StreamOut) throws CATBackboneException {
    ((CATIBBStream) this).setMessageSpecifications ();
    setDestinatorAppClass (AppClass);
    write (StreamOut);
  }

  /**
   * The frame is built first and written in one piece, so that a reader finds it whole.
   */
  private void write (DataOutputStream StreamOut) throws CATBackboneException {
    try {
      ByteArrayOutputStream record = new ByteArrayOutputStream ();
      DataOutputStream out = new DataOutputStream (record);
      CATBackboneHeader.streamData (this, out);
      ((CATIBBStream) this).streamData (out);
      ByteArrayOutputStream frame = new ByteArrayOutputStream (4 + record.size ());
      new DataOutputStream (frame).writeInt (record.size ());
      record.writeTo (frame);
      StreamOut.write (frame.toByteArray ());
      StreamOut.flush ();
    }
    catch (IOException e) {
      throw new CATBackboneException ("Error sending message " + _MessageClass,
                                      CATBackboneException.S_InternalError, e);
    }
  }

  /**
   * Keeps the communicator and the header the message came with, to answer it.
   */
  void setToAnswerInfo (CATICommunicator Communicator, CATBackboneHeader Header) {
    _AnswerCommunicator = Communicator;
    _AnswerHeader = Header;
  }
}
