/*
 * Checks that a receiver whose CallOnlyInMainThread answers true gets Reception on the AWT event
 * thread. It also checks that the reader keeps delivering after such a jump. No bus is started
 * here: getConnection starts one.
 */
package com.lanvebex.com.backbone;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class CATBBAWTJumperTest extends BusTestSupport {

  static class MainThreadReceiver implements CATIMessageReceiver, CATISpecifyCallingSpecs {
    final BlockingQueue<String> thread = new LinkedBlockingQueue<> ();

    public boolean CallOnlyInMainThread () {
      return true;
    }

    public int Reception (CATBBMessage Message) {
      // Records the text only on the dispatch thread and a marker otherwise, so the polls below
      // show which thread ran Reception.
      thread.add (EventQueue.isDispatchThread () ? ((TextMessage) Message).text : "not on the event thread");
      return 0;
    }
  }

  @Test
  void aMainThreadReceiverIsCalledOnTheEventThread () throws Exception {
    CATICommunicator com = new CATCommunicatorFactory ().getConnection ();
    MainThreadReceiver receiver = new MainThreadReceiver ();
    com.declare ("MAIN");
    com.declareEventManaged (TextMessage.class.getName ());
    com.associateHandler ("MAIN", TextMessage.class.getName (), receiver);
    com.sendRequest ("MAIN", new TextMessage ("jumped"));
    com.sendRequest ("MAIN", new TextMessage ("jumped again"));
    assertEquals ("jumped", receiver.thread.poll (10, TimeUnit.SECONDS));
    // the reader goes on after a jump
    assertEquals ("jumped again", receiver.thread.poll (10, TimeUnit.SECONDS));
  }
}
