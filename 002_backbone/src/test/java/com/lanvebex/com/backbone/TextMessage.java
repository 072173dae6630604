package com.lanvebex.com.backbone;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A message carrying a line of text, for the tests. */
public class TextMessage extends CATBBMessage implements CATIBBStream {

  public String text = "";

  public TextMessage () {}

  TextMessage (String text) {
    this.text = text;
  }

  public void streamData (DataOutputStream StreamOut) {
    try {
      StreamOut.writeUTF (text);
    }
    catch (IOException e) { }
  }

  public void unstreamData (DataInputStream StreamIn) {
    try {
      text = StreamIn.readUTF ();
    }
    catch (IOException e) { }
  }

  public void setMessageSpecifications () {}

  /** Its body holds seven bytes more than it reads back. */
  public static class PartlyRead extends TextMessage {
    public PartlyRead () {}

    PartlyRead (String text) {
      super (text);
    }

    public void streamData (DataOutputStream StreamOut) {
      super.streamData (StreamOut);
      try {
        StreamOut.write (new byte[7]);
      }
      catch (IOException e) { }
    }
  }
}
