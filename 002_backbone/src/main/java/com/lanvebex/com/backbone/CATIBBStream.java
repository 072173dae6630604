package com.lanvebex.com.backbone;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Implemented by every message: writes and reads its body, and sets its class and destinator
 * before it is sent.
 */
public interface CATIBBStream {

  void streamData (DataOutputStream StreamOut);

  void unstreamData (DataInputStream StreamIn);

  void setMessageSpecifications ();
}
