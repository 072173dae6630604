package com.lanvebex.com.backbone;

import static org.junit.jupiter.api.Assertions.fail;

import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;

/** Starts and stops the stand-in bus (stubs/CATSysDemon, on the PATH the build sets). */
abstract class BusTestSupport {

  static final int PORT = 55555;

  /** A receiver that queues the texts it gets. */
  static class Collector implements CATIMessageReceiver {
    final BlockingQueue<String> texts = new LinkedBlockingQueue<> ();

    public int Reception (CATBBMessage Message) {
      texts.add (((TextMessage) Message).text);
      return 0;
    }

    String next () throws InterruptedException {
      String text = texts.poll (10, TimeUnit.SECONDS);
      if (text == null) fail ("no message received");
      return text;
    }
  }

  static Process startBus () throws Exception {
    Process bus = new ProcessBuilder ("CATSysDemon").start ();
    for (int i = 0; i < 100; i++) {
      try (Socket probe = new Socket ("localhost", PORT)) {
        return bus;
      }
      catch (java.net.ConnectException e) {
        Thread.sleep (100);
      }
    }
    bus.destroy ();
    throw new AssertionError ("the bus did not come up");
  }

  /** Declares an application on a communicator, with a collector of the texts sent to it. */
  static Collector declareWithCollector (CATICommunicator com, String application) throws Exception {
    Collector collector = new Collector ();
    com.declare (application);
    com.declareEventManaged (TextMessage.class.getName ());
    com.associateHandler (application, TextMessage.class.getName (), collector);
    awaitReader (com);
    return collector;
  }

  /** Waits until the reader thread of a declared communicator runs. */
  static void awaitReader (CATICommunicator com) throws InterruptedException {
    for (int i = 0; i < 100 && ((CATCommunicator) com)._waiterThreadRunning == 0; i++)
      Thread.sleep (20);
  }

  /** Waits until the bus has taken the declaration of an application made on another connection. */
  static void awaitDeclared (CATICommunicator com, String application) throws Exception {
    for (int i = 0; i < 50 && com.isDeclared (application, 200) != 1; i++)
      Thread.sleep (20);
  }

  /** Ends every bus the test started, by its handle, and waits for the default reader to end. */
  @AfterEach
  void stopBuses () throws Exception {
    for (ProcessHandle process : ProcessHandle.current ().descendants ().toList ()) {
      process.destroy ();
      process.onExit ().get (10, TimeUnit.SECONDS);
    }
    if (CATCommunicatorFactory.S_DefaultCom != null)
      CATCommunicatorFactory.S_DefaultCom.join (5000);
  }
}
