package com.lanvebex.com.backbone;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for CATSysDemon, the backbone's local message bus daemon, which is not here. It reads and
 * writes frames through the backbone's own classes and routes them on the loopback address:
 * an init message declares its connection under an application class; a message goes to the
 * connection that declared its destinator class; a Reflexive message is answered by the bus with
 * CATBB_IsDeclared or CATBB_NobodyAnswers; a question (Acknowledge) gets the next message of the
 * application asked as its answer, on the asker's answer connection; CATBB_GetPrivateBus starts a
 * private bus with the same routing. Run by the script stubs/CATSysDemon, on port 55555 or the
 * port given as the first argument.
 */
public class CATSysDemon {

  private static final Map<String, CATSysDemon> privateBuses = new ConcurrentHashMap<> ();

  private final String name;
  private final ServerSocket server;
  private final Map<String, Connection> declared = new ConcurrentHashMap<> ();

  public static void main (String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt (args[0]) : 55555;
    new CATSysDemon ("default bus", port).serve ();
  }

  CATSysDemon (String name, int port) throws IOException {
    this.name = name;
    server = new ServerSocket (port, 50, InetAddress.getLoopbackAddress ());
    System.out.println ("CATSysDemon: " + name + " listening on port " + server.getLocalPort ());
  }

  void serve () throws IOException {
    while (true) {
      Connection connection = new Connection (server.accept ());
      new Thread (() -> read (connection), "CATSysDemon connection").start ();
    }
  }

  private void read (Connection connection) {
    try {
      DataInputStream in = new DataInputStream (new BufferedInputStream (connection.socket.getInputStream ()));
      while (true) {
        int length = in.readInt ();
        byte[] frame = new byte[4 + length];
        in.readFully (frame, 4, length);
        java.nio.ByteBuffer.wrap (frame).putInt (length);
        DataInputStream body = new DataInputStream (new ByteArrayInputStream (frame, 4, length));
        route (connection, new CATBackboneHeader (body), body, frame);
      }
    }
    catch (IOException | CATBackboneException e) {
      forget (connection);
    }
  }

  private void route (Connection from, CATBackboneHeader header, DataInputStream body, byte[] frame)
      throws IOException, CATBackboneException {
    String messageClass = header.getMessageClass ();
    String destinator = header._DestinatorAppClass;

    if (messageClass.equals (CATMessageClass.InitialisationMsg)) {
      CATBBMsgInit init = new CATBBMsgInit (body);
      body.readShort ();
      from.answerPort = body.readInt ();
      String application = init._Class.substring (0, init._Class.indexOf ('\0'));
      declared.put (application, from);
      from.applications.add (application);
      log ("declared " + application + " (answer port " + from.answerPort + ")");
      return;
    }

    Connection asker;
    synchronized (from) {
      asker = from.askers.poll ();
    }
    if (asker != null) {
      log ("answer " + messageClass + " from " + from + " to " + asker);
      asker.answer (frame);
      return;
    }

    if (destinator.equals (CATApplicationClass.CATBBBusClass)) {
      CATBBServiceMsg service = new CATBBServiceMsg ();
      service.unstreamData (body);
      if (service._ServiceId == CATBBServiceMsg.CATBB_GetPrivateBus) {
        int port = privateBus (new String (service._BusId._BusName));
        log ("private bus " + new String (service._BusId._BusName) + " on port " + port + " for " + from);
        ByteArrayOutputStream reply = new ByteArrayOutputStream ();
        DataOutputStream out = new DataOutputStream (reply);
        out.writeInt (2);
        out.writeShort (port);
        from.write (reply.toByteArray ());
      }
      return;
    }

    Connection to = declared.get (destinator);
    if ((header._Specifiers & CATMsgSpecifiers.Reflexive) != 0) {
      log (messageClass + " from " + from + ": is " + destinator + " declared? " + (to != null));
      from.write (serviceReply (to != null ? CATBBServiceMsg.CATBB_IsDeclared : CATBBServiceMsg.CATBB_NobodyAnswers));
      return;
    }
    if (to == null) {
      log (messageClass + " from " + from + " to " + destinator + ": nobody declared it");
      if ((header._Specifiers & CATMsgSpecifiers.Acknowledge) != 0)
        from.answer (serviceReply (CATBBServiceMsg.CATBB_NobodyAnswers));
      return;
    }
    if ((header._Specifiers & CATMsgSpecifiers.Acknowledge) != 0) {
      synchronized (to) {
        to.askers.add (from);
      }
    }
    log (messageClass + " from " + from + " to " + destinator);
    to.write (frame);
  }

  /**
   * A service message as CATBBServiceMsg.unstreamData reads it: the service id and a bus
   * descriptor, a block of 256 bytes, then an int.
   */
  private static byte[] serviceReply (int serviceId) throws CATBackboneException {
    CATBBServiceMsg reply = new CATBBServiceMsg (serviceId,
        new CATBusDescriptor (InetAddress.getLoopbackAddress (), new byte[0])) {
      public void streamData (DataOutputStream StreamOut) {
        super.streamData (StreamOut);
        try {
          StreamOut.write (new byte[256]);
          StreamOut.writeInt (0);
        }
        catch (IOException e) { }
      }
    };
    reply.setMessageClass (CATBBServiceMsg.class.getName ());
    ByteArrayOutputStream frame = new ByteArrayOutputStream ();
    reply.send ("CATV5_AllApplications", new DataOutputStream (frame));
    return frame.toByteArray ();
  }

  private static int privateBus (String busName) {
    return privateBuses.computeIfAbsent (busName, n -> {
      try {
        CATSysDemon bus = new CATSysDemon ("private bus " + n, 0);
        Thread thread = new Thread (() -> {
          try {
            bus.serve ();
          }
          catch (IOException e) { }
        }, "CATSysDemon " + n);
        thread.setDaemon (true);
        thread.start ();
        return bus;
      }
      catch (IOException e) {
        throw new RuntimeException (e);
      }
    }).server.getLocalPort ();
  }

  private void forget (Connection connection) {
    for (String application : connection.applications)
      declared.remove (application, connection);
    log ("connection " + connection + " closed");
    connection.close ();
  }

  private void log (String line) {
    System.out.println ("CATSysDemon: " + name + ": " + line);
  }

  private static class Connection {
    final Socket socket;
    final DataOutputStream out;
    final Queue<Connection> askers = new ArrayDeque<> ();
    final java.util.Set<String> applications = ConcurrentHashMap.newKeySet ();
    int answerPort;
    DataOutputStream answerOut;

    Connection (Socket socket) throws IOException {
      this.socket = socket;
      out = new DataOutputStream (socket.getOutputStream ());
    }

    synchronized void write (byte[] frame) throws IOException {
      out.write (frame);
      out.flush ();
    }

    /**
     * Sends an answer on the connection this application opened for answers when it declared;
     * one that never declared gets it on its own connection.
     */
    void answer (byte[] frame) throws IOException {
      if (answerPort == 0) {
        write (frame);
        return;
      }
      synchronized (this) {
        if (answerOut == null)
          answerOut = new DataOutputStream (new Socket (socket.getInetAddress (), answerPort).getOutputStream ());
        answerOut.write (frame);
        answerOut.flush ();
      }
    }

    void close () {
      try {
        socket.close ();
      }
      catch (IOException e) { }
    }

    public String toString () {
      return applications.isEmpty () ? "port " + socket.getPort () : String.join (",", applications);
    }
  }
}
