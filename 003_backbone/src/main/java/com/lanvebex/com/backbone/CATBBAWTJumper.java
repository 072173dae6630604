package com.lanvebex.com.backbone;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Hands one message to its receiver on the AWT event thread.
 */
class CATBBAWTJumper extends WindowAdapter
implements CATIMainThreadJumper {
	
	private CATBBMessage 	_m 	 = null;
	private CATIMessageReceiver	_rec = null;
	private Frame		_frame = null;

	
	public CATBBAWTJumper ()
	{
	}
	
	public void Jump (CATBBMessage m, CATIMessageReceiver rec)
	{
		_m     = m;
		_rec   = rec;
		// Disposing a throwaway frame makes AWT deliver windowClosed on its event thread, once the
		// frame has been made displayable: one that never was gets no windowClosed
		_frame = new Frame ();
		_frame.addWindowListener (this);
		_frame.addNotify();
		_frame.dispose();
	}
	
	/**
	 * Runs on the AWT event thread, so Reception is called there, after the frame drops its
	 * reference to this jumper.
	 */
	public void windowClosed(WindowEvent e)
	{
		_frame.removeWindowListener (this);
		_frame = null;

		System.out.println ("Calling Reception in ");
		System.out.println ("Thread <" + Thread.currentThread ().getName ()+">");
		
		_rec.Reception (_m);
	}
	
}
