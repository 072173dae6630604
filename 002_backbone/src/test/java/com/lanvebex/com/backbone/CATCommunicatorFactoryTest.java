/*
 * Exercises the factory and its communicators against a bus process, started by getConnection,
 * startBus or a start command. stopBuses ends it after each test. The tests cover reuse and
 * replacement of the default communicator, delivery between connections, questions and answers,
 * private buses, port settings and the debug trace. The ports are static, so a test that changes
 * them restores them.
 */
package com.lanvebex.com.backbone;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import com.lanvebex.com.sys.CATSysSignedCalls;
import org.junit.jupiter.api.Test;

class CATCommunicatorFactoryTest extends BusTestSupport {

  private final CATCommunicatorFactory factory = new CATCommunicatorFactory ();

  /**
   * Connects straight to the default port through a socket, bypassing the factory, which would
   * return the live communicator again. This gives a second connection on the same bus.
   */
  private static CATCommunicator otherCommunicator () throws Exception {
    return new CATCommunicator (CATSysSignedCalls.getSocket ("localhost", PORT));
  }

  @Test
  void getConnectionStartsTheBusAndReusesALiveCommunicator () throws Exception {
    // No child process before, one after: getConnection itself started the bus.
    assertEquals (0, ProcessHandle.current ().children ().count ());
    CATICommunicator com = factory.getConnection ();
    assertNotNull (com);
    assertEquals (1, ProcessHandle.current ().children ().count ());
    com.declare ("STARTER");
    // the reader counts as running as soon as declare returns
    assertSame (com, new CATCommunicatorFactory ().getConnection ());
  }

  @Test
  void aHandlerReceivesWhatAnotherCommunicatorSends () throws Exception {
    CATICommunicator receiver = factory.getConnection ();
    Collector collector = declareWithCollector (receiver, "RECEIVER");

    CATCommunicator sender = otherCommunicator ();
    // RECEIVER was declared on another connection, so the sender waits until the bus reports it
    // before sending.
    awaitDeclared (sender, "RECEIVER");
    sender.sendRequest ("RECEIVER", new TextMessage ("to the receiver"));
    assertEquals ("to the receiver", collector.next ());
  }

  @Test
  void backboneManagerSendReachesDMU () throws Exception {
    CATICommunicator dmu = factory.getConnection ();
    Collector collector = declareWithCollector (dmu, "DMU");

    backboneManager.Send (new TextMessage ("to DMU"));
    assertEquals ("to DMU", collector.next ());
    assertSame (dmu, backboneManager.getCom ());
  }

  @Test
  void isAppDeclaredAnswersOneOrZero () throws Exception {
    // Started here because otherCommunicator only connects and never starts a bus.
    startBus ();
    CATCommunicator declared = otherCommunicator ();
    CATCommunicator asker = otherCommunicator ();
    declared.declare ("DECLARED_APP");
    assertEquals (1, declared.isDeclared ("DECLARED_APP", 2000));
    // each communicator asks through its own receiver
    assertEquals (1, asker.isDeclared ("DECLARED_APP", 2000));
    assertEquals (1, factory.isAppDeclared ("DECLARED_APP", 2000));
    assertEquals (0, factory.isAppDeclared ("UNKNOWN_APP", 2000));
  }

  @Test
  void isAppDeclaredTimesOutWhenTheBusNeverAnswers () throws Exception {
    // Listens on the bus port but never answers, so isAppDeclared gives up after 300 ms and
    // throws.
    try (ServerSocket silent = new ServerSocket (PORT, 50, InetAddress.getLoopbackAddress ())) {
      CATBackboneException e = assertThrows (CATBackboneException.class,
                                             () -> factory.isAppDeclared ("ANY_APP", 300));
      assertEquals ("Timeout occured", e.getMessage ());
    }
  }

  @Test
  void getRequestAnswerGetsTheAnswerOrFailsWhenNobodyAnswers () throws Exception {
    CATICommunicator asker = factory.getConnection ();
    asker.declare ("ASKER");
    asker.declareEventManaged (TextMessage.class.getName ());

    CATCommunicator responder = otherCommunicator ();
    responder.declare ("RESPONDER");
    responder.declareEventManaged (TextMessage.class.getName ());
    // Answers each question by sending a TextMessage back to ASKER, which is what getRequestAnswer
    // returns below.
    responder.associateHandler ("RESPONDER", TextMessage.class.getName (), question -> {
      try {
        responder.sendRequest ("ASKER", new TextMessage ("answer to " + ((TextMessage) question).text));
      }
      catch (CATBackboneException e) {
        throw new AssertionError (e);
      }
      return 0;
    });
    awaitDeclared (asker, "RESPONDER");

    TextMessage question = new TextMessage ("a question");
    // Marks the message as a question. Flags only accumulate, so it stays a question when sent
    // again to NOBODY.
    question.setMessageSpecifier (CATMsgSpecifiers.Acknowledge);
    asker.sendRequest ("RESPONDER", question);
    assertEquals ("answer to a question", ((TextMessage) asker.getRequestAnswer (question)).text);

    asker.sendRequest ("NOBODY", question);
    CATBackboneException e = assertThrows (CATBackboneException.class, () -> asker.getRequestAnswer (question));
    assertEquals ("Error : nobody to answer", e.getMessage ());
  }

  @Test
  void twoCommunicatorsMeetOnAPrivateBusStartedByTheStartCommand () throws Exception {
    // The command run to start a private bus. Both connections on the same descriptor meet on its
    // port, which differs from the default one.
    factory.setBackboneRS ("CATSysDemon");
    CATBusDescriptor bus = factory.generateBusDescriptor ("PRIVATE");
    CATICommunicator first = factory.getConnection (bus);
    CATICommunicator second = factory.getConnection (bus);
    int port = ((CATCommunicator) first)._SockToBus.getPort ();
    assertNotEquals (PORT, port);
    assertEquals (port, ((CATCommunicator) second)._SockToBus.getPort ());

    Collector collector = declareWithCollector (second, "PRIVATE_APP");
    awaitDeclared (first, "PRIVATE_APP");
    first.sendRequest ("PRIVATE_APP", new TextMessage ("on the private bus"));
    assertEquals ("on the private bus", collector.next ());
  }

  /** A default communicator, declared, whose bus has then stopped. */
  private CATICommunicator communicatorOfAStoppedBus () throws Exception {
    Process bus = startBus ();
    CATICommunicator stopped = factory.getConnection ();
    stopped.declare ("STOPPED");
    // Waits for the reader, then ends the bus and joins the communicator, so its reader has
    // stopped and _waiterThreadRunning is back to 0.
    awaitReader (stopped);
    bus.destroy ();
    ((CATCommunicator) stopped).join (5000);
    return stopped;
  }

  @Test
  void getConnectionReplacesTheCommunicatorOfAStoppedBus () throws Exception {
    CATICommunicator before = communicatorOfAStoppedBus ();
    assertEquals (0, ((CATCommunicator) before)._waiterThreadRunning);

    startBus ();
    // The dead communicator is not reused; getConnection gives a new one on the restarted bus.
    CATICommunicator after = factory.getConnection ();
    assertNotSame (before, after);
    after.declare ("AFTER");
    awaitReader (after);
    assertEquals (1, factory.isAppDeclared ("AFTER", 2000));
  }

  @Test
  void portsAndTraceDecideWhereABusIsLookedForAndWhatIsSaid () throws Exception {
    // which the next getConnection drops
    communicatorOfAStoppedBus ();
    int port;
    // A port just freed, on which nothing listens.
    try (ServerSocket free = new ServerSocket (0)) {
      port = free.getLocalPort ();
    }
    factory.setBackbonePorts (port, port + 1);
    // a new factory keeps the ports that were set
    CATCommunicatorFactory another = new CATCommunicatorFactory ();
    assertEquals (port, CATCommunicatorFactory.S_DftPort);
    // Level 3 makes getConnection print its trace, which the redirected stdout captures for the
    // check at the end.
    another.setDebugLevel (3);
    PrintStream stdout = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream ();
    System.setOut (new PrintStream (out, true));
    try {
      // the bus started on its own port never answers on this one
      CATBackboneException e = assertThrows (CATBBexc_BusNotFound.class, another::getConnection);
      assertEquals ("Unable to find Backbone Bus on  local host  on port :" + port, e.getMessage ());
      // and again, once the stopped communicator is gone
      assertThrows (CATBBexc_BusNotFound.class, another::getConnection);
    }
    finally {
      System.setOut (stdout);
      another.setDebugLevel (0);
      // Restores the static ports for the tests that follow.
      factory.setBackbonePorts (PORT, PORT + 1);
    }
    assertTrue (out.toString ().contains ("<--CATICommunicator.getConnection throws CATBBexc_BusNotFound"));
  }

  @Test
  void theServicesPortIsTheDefaultOnAnUnknownSystem () {
    // The factory falls back to the same port the tests' bus listens on.
    assertEquals (PORT, factory.GetServicesBBPort ());
  }
}
