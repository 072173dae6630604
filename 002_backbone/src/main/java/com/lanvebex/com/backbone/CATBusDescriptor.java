package com.lanvebex.com.backbone;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;

/**
 * A bus: the host it runs on and its name. It is written as the length and bytes of the host's
 * address, then the length and bytes of the name.
 */
public class CATBusDescriptor {

  InetAddress _Host;
  byte[] _BusName;

  CATBusDescriptor () {}

  CATBusDescriptor (InetAddress Host, byte[] BusName) {
    _Host = Host;
    _BusName = BusName;
  }

  public InetAddress getHost () {
    return _Host;
  }

  void streamData (DataOutputStream StreamOut) throws IOException {
    byte[] address = _Host.getAddress ();
    StreamOut.writeShort (address.length);
    StreamOut.write (address);
    StreamOut.writeShort (_BusName.length);
    StreamOut.write (_BusName);
  }

  void unstreamData (DataInputStream StreamIn) throws IOException {
    byte[] address = new byte[StreamIn.readUnsignedShort ()];
    StreamIn.readFully (address);
    _Host = InetAddress.getByAddress (address);
    _BusName = new byte[StreamIn.readUnsignedShort ()];
    StreamIn.readFully (_BusName);
  }
}
