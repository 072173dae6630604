/*
 * Tests the backbone communicator by acting as the bus on the far end of a loopback connection:
 * each test writes frames the communicator reads and reads back frames it writes. Frames cover
 * routing by suffix-matched class names, skipping the unread bytes of a record, delivery to a
 * declared reader, a length split across writes, and the rule for sequences of requests.
 */
package com.lanvebex.com.backbone;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The communicator against a peer that the test plays the bus with. */
class CATCommunicatorTest {

  /**
   * socket is the communicator's end and peer the test's end of one loopback connection, made anew
   * for each test.
   */
  private Socket socket, peer;
  private DataOutputStream toCommunicator;
  private DataInputStream fromCommunicator;

  @BeforeEach
  void connect () throws Exception {
    // Port 0 picks a free port and the backlog of 1 suits the single client; closing the server
    // after accept leaves the accepted peer socket open.
    try (ServerSocket server = new ServerSocket (0, 1, InetAddress.getLoopbackAddress ())) {
      socket = new Socket (InetAddress.getLoopbackAddress (), server.getLocalPort ());
      peer = server.accept ();
    }
    // Wrapping peer means bytes written here arrive on socket for the communicator, and bytes it
    // writes on socket are read here.
    toCommunicator = new DataOutputStream (peer.getOutputStream ());
    fromCommunicator = new DataInputStream (peer.getInputStream ());
  }

  @AfterEach
  void close () throws Exception {
    peer.close ();
    socket.close ();
  }

  /** Reads one frame the communicator wrote, and gives its header. */
  private CATBackboneHeader readFrame (TextMessage body) throws Exception {
    // The leading int is the frame's length, which is not needed because the header and body are
    // read in stream order.
    fromCommunicator.readInt ();
    CATBackboneHeader header = new CATBackboneHeader (fromCommunicator);
    // The extension sits between the header and the body, so it must be read before unstreamData.
    header.readExtension (body, fromCommunicator);
    body.unstreamData (fromCommunicator);
    return header;
  }

  @Test
  void getConnectionOnASocketTalksThroughIt () throws Exception {
    // A socket that was never connected and is already closed must make the factory throw rather
    // than return a communicator.
    Socket closed = new Socket ();
    closed.close ();
    assertThrows (CATBackboneException.class, () -> new CATCommunicatorFactory ().getConnection (closed));

    CATICommunicator com = new CATCommunicatorFactory ().getConnection (socket);
    com.sendRequest ("PEER_APP", new TextMessage ("through the socket"));
    TextMessage received = new TextMessage ();
    assertEquals ("PEER_APP", readFrame (received)._DestinatorAppClass);
    assertEquals ("through the socket", received.text);
  }

  @Test
  void aShortClassNameFindsTheFirstDeclaredNameEndingWithIt () throws Exception {
    CATCommunicator com = new CATCommunicator (socket);
    // Both declared names end with "TextMessage", so the short class name set below matches both,
    // and the first one declared, the test class, must be chosen.
    com.declareEventManaged (TextMessage.class.getName ());
    com.declareEventManaged ("other.pkg.TextMessage");
    TextMessage sent = new TextMessage ("by suffix");
    sent.setMessageClass ("TextMessage");
    sent.send ("ME", toCommunicator);
    CATBBMessage received = com.getRequestAnswer (null);
    assertEquals (TextMessage.class, received.getClass ());
    assertEquals ("by suffix", ((TextMessage) received).text);

    // no declared name ends with it: refused, and its record skipped
    new TextMessage.PartlyRead ("undeclared").send ("ME", toCommunicator);
    new TextMessage ("after").send ("ME", toCommunicator);
    assertThrows (CATBBexc_InvalidMsgClass.class, () -> com.getRequestAnswer (null));
    // Reading "after" intact shows the whole refused record was consumed, including the seven
    // bytes PartlyRead adds.
    assertEquals ("after", ((TextMessage) com.getRequestAnswer (null)).text);
  }

  @Test
  void whatAMessageLeavesOfItsRecordIsSkipped () throws Exception {
    CATCommunicator com = new CATCommunicator (socket);
    com.declareEventManaged (TextMessage.class.getName ());
    // PartlyRead writes seven bytes its unstreamData never reads, so each of its records leaves a
    // tail to skip.
    com.declareEventManaged (TextMessage.PartlyRead.class.getName ());

    // an answer
    new TextMessage.PartlyRead ("partly read").send ("ME", toCommunicator);
    new TextMessage ("next answer").send ("ME", toCommunicator);
    assertEquals ("partly read", ((TextMessage) com.getRequestAnswer (null)).text);
    // If the tail of the previous record were left in the stream, this answer would be parsed from
    // those seven zero bytes.
    assertEquals ("next answer", ((TextMessage) com.getRequestAnswer (null)).text);

    // the reader, also after a message that had no receiver
    BusTestSupport.Collector collector = new BusTestSupport.Collector ();
    com.associateHandler ("ME", TextMessage.class.getName (), collector);
    com.associateHandler ("ME", TextMessage.PartlyRead.class.getName (), collector);
    // The handlers are associated before the declaration, so the messages that follow already find
    // a receiver under "ME".
    com.declare ("ME");
    // Nothing is registered under SOMEONE_ELSE, so this and the next message reach no handler and
    // only the messages for "ME" reach the collector.
    new TextMessage ("for nobody").send ("SOMEONE_ELSE", toCommunicator);
    new TextMessage.PartlyRead ("partly read, for nobody").send ("SOMEONE_ELSE", toCommunicator);
    new TextMessage.PartlyRead ("partly read by the reader").send ("ME", toCommunicator);
    // a class this communicator never declared is passed over
    new CATBBFindAppMessage ().send ("ME", toCommunicator);
    new TextMessage ("next message").send ("ME", toCommunicator);
    assertEquals ("partly read by the reader", collector.next ());
    assertEquals ("next message", collector.next ());

    // a frame whose length arrives in two pieces
    java.io.ByteArrayOutputStream frame = new java.io.ByteArrayOutputStream ();
    new TextMessage ("in two pieces").send ("ME", new DataOutputStream (frame));
    byte[] bytes = frame.toByteArray ();
    // Two of the four length bytes go alone, with a 200 ms pause, so the reader must wait for the
    // rest of the int before framing.
    toCommunicator.write (bytes, 0, 2);
    toCommunicator.flush ();
    Thread.sleep (200);
    toCommunicator.write (bytes, 2, bytes.length - 2);
    assertEquals ("in two pieces", collector.next ());
  }

  @Test
  void sendRequestsSequenceSendsNoneOrOneAndRefusesMore () throws Exception {
    CATCommunicator com = new CATCommunicator (socket);
    // A count of 0 with an empty array must write no frame, which the reads below confirm.
    com.sendRequestsSequence ("APP", 0, new CATBBMessage[0]);
    com.sendRequestsSequence ("APP", 1, new CATBBMessage[] { new TextMessage ("one") });
    TextMessage[] two = { new TextMessage ("first"), new TextMessage ("second") };
    assertThrows (CATBBexc_NotYetImplemented.class, () -> com.sendRequestsSequence ("APP", 2, two));
    // a message whose specifications address it
    com.sendRequest (new CATBBMsgInit (0, "host", "user", "LAST", new byte[CATBackboneHeader.SIZE_U_ID], 1));

    TextMessage received = new TextMessage ();
    CATBackboneHeader header = readFrame (received);
    assertEquals ("APP", header._DestinatorAppClass);
    assertEquals ("one", received.text);
    // nothing came of the refused sequence: the next frame is the init message
    fromCommunicator.readInt ();
    header = new CATBackboneHeader (fromCommunicator);
    assertEquals (CATMessageClass.InitialisationMsg, header.getMessageClass ());
    assertEquals (CATApplicationClass.CATBBBusClass, header._DestinatorAppClass);
  }
}
