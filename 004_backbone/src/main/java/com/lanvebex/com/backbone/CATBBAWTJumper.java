package com.lanvebex.com.backbone;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class CATBBAWTJumper extends WindowAdapter implements CATIMainThreadJumper
{
  public CATBBAWTJumper()
  {
    _m = null;
    _rec = null;
  }

  // Disposing a listened-to frame makes AWT deliver windowClosed on its event thread, once the
  // frame has been made displayable: one that never was gets no windowClosed.
  public void Jump(CATBBMessage m, CATIMessageReceiver rec)
  {
    // Store the message and receiver before dispose, because windowClosed reads them later on the
    // AWT event thread.
    this._m = m;
    this._rec = rec;
    this._frame = new Frame();
    this._frame.addWindowListener(this);
    this._frame.addNotify();
    this._frame.dispose();
  }

  public void windowClosed(WindowEvent ev)
  {
    // Each Jump uses a fresh frame, so detach from it and drop it before delivering.
    this._frame.removeWindowListener(this);
    this._frame = null;
    System.out.println("Calling Reception in ");
    System.out.println("Thread <" + Thread.currentThread().getName() + ">");
    this._rec.Reception(_m);
  }
  private CATBBMessage _m;
  private CATIMessageReceiver _rec;
  private Frame _frame;
}
