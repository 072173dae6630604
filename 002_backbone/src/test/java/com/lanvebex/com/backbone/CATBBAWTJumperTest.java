package com.lanvebex.com.backbone;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class CATBBAWTJumperTest extends BusTestSupport {

  static class MainThreadReceiver implements CATIMessageReceiver, CATISpecifyCallingSpecs {
    final CompletableFuture<String> thread = new CompletableFuture<> ();

    public boolean CallOnlyInMainThread () {
      return true;
    }

    public int Reception (CATBBMessage Message) {
      thread.complete (EventQueue.isDispatchThread () ? ((TextMessage) Message).text : "not on the event thread");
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
    assertEquals ("jumped", receiver.thread.get (10, TimeUnit.SECONDS));
  }
}
