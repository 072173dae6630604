package com.lanvebex.com.backbone;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Header of a backbone message. Every message travels as one frame, all numbers big-endian:
 * <pre>
 *   int    length of what follows (header, extension and body)
 *   short  version of the writer               (CATCommunicator._Ver_em)
 *   short  version expected of the reader      (CATCommunicator._Ver_rcp)
 *   int    specifiers                          (CATMsgSpecifiers flags)
 *   byte[SIZE_APP_CLASS]  message class: the short class name, NUL-padded
 *   byte[SIZE_APP_CLASS]  destinator application class, NUL-padded
 *   int    length of the extension
 *   byte[] extension, as long as announced     (read by readExtension)
 *   body, as the message's streamData writes it
 * </pre>
 * HeaderSize is the fixed part, from the versions to the extension length. The bus answers a
 * private bus request with an int length and the bus port as an unsigned short.
 */
class CATBackboneHeader {

  static final int SIZE_U_ID      = 16;
  static final int SIZE_APP_CLASS = 192;
  static final int HeaderSize     = 2 + 2 + 4 + SIZE_APP_CLASS + SIZE_APP_CLASS + 4;

  short  _VerEm;
  short  _VerRcp;
  int    _Specifiers;
  String _MessageClass;
  String _DestinatorAppClass;
  int    _ExtensionLength;
  byte[] _Extension;
  String _FullMessageClass;

  /**
   * Reads the fixed part of a header.
   */
  CATBackboneHeader (DataInputStream StreamIn) throws CATBackboneException {
    try {
      _VerEm = StreamIn.readShort ();
      _VerRcp = StreamIn.readShort ();
      _Specifiers = StreamIn.readInt ();
      _MessageClass = readName (StreamIn);
      _DestinatorAppClass = readName (StreamIn);
      _ExtensionLength = StreamIn.readInt ();
    }
    catch (IOException e) {
      throw new CATBackboneException ("Error reading message header",
                                      CATBackboneException.S_InternalError, e);
    }
  }

  /**
   * Writes the header of a message, with no extension.
   */
  static void streamData (CATBBMessage Message, DataOutputStream StreamOut) throws IOException {
    String messageClass = Message.getMessageClass ();
    StreamOut.writeShort (CATCommunicator._Ver_em);
    StreamOut.writeShort (CATCommunicator._Ver_rcp);
    StreamOut.writeInt (Message._Specifiers);
    writeName (messageClass.substring (messageClass.lastIndexOf ('.') + 1), StreamOut);
    writeName (Message.getDestinatorAppClass (), StreamOut);
    StreamOut.writeInt (0);
  }

  private static String readName (DataInputStream StreamIn) throws IOException {
    byte[] table = new byte[SIZE_APP_CLASS];
    StreamIn.readFully (table);
    int end = 0;
    while (end < table.length && table[end] != 0) end++;
    return new String (table, 0, end, StandardCharsets.UTF_8);
  }

  private static void writeName (String Name, DataOutputStream StreamOut) throws IOException {
    StreamOut.write (Arrays.copyOf (Name.getBytes (StandardCharsets.UTF_8), SIZE_APP_CLASS));
  }

  /**
   * @return the short class name that was sent
   */
  String getMessageClass () {
    return _MessageClass;
  }

  void setFullMessageClass (String FullMessageClass) {
    _FullMessageClass = FullMessageClass;
  }

  /**
   * @return a message of the full class, addressed as the header says
   */
  CATBBMessage createMessage () throws CATBackboneException {
    CATBBMessage message;
    try {
      message = (CATBBMessage) Class.forName (_FullMessageClass).getDeclaredConstructor ().newInstance ();
    }
    catch (Exception e) {
      throw new CATBBexc_InvalidMsgClass (_MessageClass, CATBackboneException.S_InternalError, e);
    }
    message.setDestinatorAppClass (_DestinatorAppClass);
    return message;
  }

  /**
   * Reads the extension that the header announces, between the header and the body.
   */
  void readExtension (CATBBMessage Message, DataInputStream StreamIn) throws IOException {
    _Extension = new byte[_ExtensionLength];
    StreamIn.readFully (_Extension);
  }
}
