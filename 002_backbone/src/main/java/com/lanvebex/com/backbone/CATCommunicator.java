/*
 * Connects one process to the backbone bus over a socket and moves length-prefixed message records
 * in both directions. The constructor wraps the bus socket, and declare sends an init record
 * carrying host, user, application name, UID and the port of a local server socket, then starts
 * this object as the reader thread. run loops over incoming records and resolves each header's
 * short class name against the names from declareEventManaged. It rebuilds the message and hands
 * it to the receiver that associateHandler stored for its class and destination application.
 * getRequestAnswer reads one reply synchronously, and isDeclared combines declare, the receiver
 * tables and sendRequest to ask whether an application is present.
 */
package com.lanvebex.com.backbone;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ReadableByteChannel;
import java.util.Hashtable;

/**
 * Implementation de l'interface CATICommunicator
 */
class CATCommunicator extends Thread implements CATICommunicator 
{
  /**
   * Server socket on a system-chosen port, made by the first declare; its port goes out in the
   * init record, and getRequestAnswer accepts the answer connection on it.
   */
  ServerSocket _Srv;
  int _Accepted;

  /**
   * _SockToBus carries outgoing requests and the records the reader thread reads; _SockAnswr is
   * the one connection accepted on _Srv, kept and reused for every later answer.
   */
  Socket _SockToBus, _SockAnswr;
  DataOutputStream _Output;
  DataInputStream _Input;
  /**
   * Stream that the read limit is set on; _Input reads through it and _InputChannel reads through
   * _Input, so all three consume the same bytes.
   */
  CATBackboneInputStream _bbIS;
  /**
   * 1 while the reader thread counts as running, 0 once run has returned.
   */
  public int _waiterThreadRunning=0;
  ReadableByteChannel _InputChannel;
  int _alreadyRunning=0;
  CATIMessageReceiver _Receiver;
  /**
   * Maps a declared message class name to a Hashtable from destination application name to
   * receiver; keys come from declareEventManaged, entries from associateHandler.
   */
  Hashtable ReceiversTables;
  /**
   * Declared class names in declaration order; only the first _FullNamesNum slots are filled, and
   * findFullName searches them in that order.
   */
  String[] _FullNames;
  int _FullNamesNum;

  /**
   * Static, so shared by every instance: the reflective accept method and the object it is invoked
   * on, both looked up by getRequestAnswer.
   */
  private static Method bs_accept = null;
  private static Object bs = null;
  /**
   * first_bs stays 1 until getRequestAnswer tries the reflective lookup; _rcv is created by the
   * first isDeclared.
   */
  private int first_bs = 1;
  private int first_is_declared = 1;
  private CATBBFindAppRcv _rcv = null;
  
  static short _Ver_em = 2, _Ver_rcp = 2;

  public CATCommunicator(Socket socket) throws IOException
	{
		// Set on construction, so the first isDeclared on this instance declares and registers.
		first_is_declared=1;
		_SockToBus = socket;
		_Accepted = 0;
		_Output = new DataOutputStream(_SockToBus.getOutputStream());
		_bbIS = new CATBackboneInputStream(_SockToBus.getInputStream());
		_Input = new DataInputStream(_bbIS);
		_InputChannel = java.nio.channels.Channels.newChannel(_Input);
		_alreadyRunning = 0;
		ReceiversTables = new Hashtable();

		// _Ver_em and _Ver_rcp are static, so every instance shares them; they start at 2, and a
		// CATV1App declare lowers them to 1 for all, which a later communicator keeps.

		try{
		 // The full name ends in ".CATBBServiceMsg", so findFullName can resolve service records
		 // whose header carries only the short name.
		 declareEventManaged(CATBBServiceMsg.class.getName());
		 }catch(Exception e){
		 // should not happen
		 }
	}

	public void flush() throws IOException
	{
		// IOException is logged at debug level 5 or higher, and passed on.
		try {
			_Output.flush();
		} catch (IOException ie) {
			if (CATBackboneEnv.debugLevel >= 5)
				System.out.println("IOError in flush");
			throw ie;
		}
	}

	/**
	 * The init record carries this host, user, UID and _Srv's port, the port on which
	 * getRequestAnswer later accepts answers.
	 */
	public void declare(String v5app) throws CATBackboneException {
		// Port 0 lets the system pick a free port; the socket is made once and kept for later
		// declares.
		if(_Srv == null) try { _Srv = new ServerSocket(0); } catch(java.io.IOException e) {/*should not happen*/ if (CATBackboneEnv.debugLevel >= 5) System.out.println("IOException in declare");}
		new CATBBMsgInit(0,
							CATBackboneEnv.getHost(),
							CATBackboneEnv.getUser(),
							v5app, CATBackboneEnv.getUID(),
							_Srv.getLocalPort()).send(_Output);		
		// The reader thread is started by the first declare only. It counts as running from here,
		// so that a getConnection or isAppDeclared right after this does not take it for ended.
		if (getState() == Thread.State.NEW) _waiterThreadRunning=1;
		if (!isAlive()) start();	
	}


	/**
	 * Same steps as declare(String) apart from the CATV1App handling; the type mask is not part of
	 * the init record.
	 */
	public void declare(String v5app, int v5appTypes) throws com.lanvebex.com.backbone.CATBackboneException
	{
		if (_Srv == null)
			try {
				_Srv = new ServerSocket(0);
			} catch (IOException ie) {
				if (CATBackboneEnv.debugLevel >= 5)
					System.out.println("IOException in declare");
			}

            // The CATV1App bit lowers both shared version numbers to 1 and is then cleared from
            // the mask.
            if ((v5appTypes & CATApplicationType.CATV1App) != 0)
                {
                    _Ver_em = 1;
                    _Ver_rcp = 1;
                    v5appTypes = v5appTypes & ~CATApplicationType.CATV1App;
                }

			if (CATBackboneEnv.debugLevel >= 5)
				System.out.println("_Srv.getLocalPort() " + _Srv.getLocalPort());
	

			new CATBBMsgInit(
				0,
				CATBackboneEnv.getHost(),
				CATBackboneEnv.getUser(),
				v5app,
				CATBackboneEnv.getUID(),
				_Srv.getLocalPort())
				.send(_Output);

		if (getState() == Thread.State.NEW)
			_waiterThreadRunning=1;
		if (!isAlive())
			start();
	}

	public synchronized void declareEventManaged(String fullName) throws CATBackboneException
	{
		// The first name creates ten slots; afterwards, whenever the count is a multiple of ten,
		// the array grows by ten, e.g. the eleventh name copies ten names into twenty slots. A
		// name declared twice is stored twice, but its receiver table is created only once, so
		// handlers already added stay.
		if (_FullNames == null)
			{
                            _FullNames = new String[10];
                            _FullNames[0] = fullName;
                            _FullNamesNum=1;
			}
		else {
			if ((_FullNamesNum%10) == 0) {
				String tmp[] = new String[_FullNamesNum + 10];
				for (int i = 0; i < _FullNamesNum; i++)
					tmp[i] = _FullNames[i];
				_FullNames = tmp;

			}
			_FullNames[_FullNamesNum++] = fullName;
		}

		//creates a table of receivers
		Hashtable table = (Hashtable) ReceiversTables.get(fullName);
		if (table == null) {
			table = new Hashtable();
			ReceiversTables.put(fullName,table);
		}
	}

	// allow several receivers for one msg class
	public void associateHandler(String V5Applic, String msgClassFullName, CATIMessageReceiver rcv) throws CATBackboneException
	{
		// Throws NullPointerException when the class was never passed to declareEventManaged.
		// Within one class a single receiver is kept per application name, and a second call with
		// the same name replaces the first.
		Hashtable table = (Hashtable) ReceiversTables.get(msgClassFullName);
		if (table != null) {
			if (CATBackboneEnv.debugLevel >= 5)
				System.out.println("Adding receiver for : " + msgClassFullName + "= [" + V5Applic + "]" + V5Applic.length());
			table.put(V5Applic,rcv);
		} else
			throw new NullPointerException();
	}

	/**
	 * Both sendRequest methods lock this object, so two sending threads never write into _Output
	 * at the same time.
	 */
	public synchronized void sendRequest(CATBBMessage msg) throws CATBackboneException
	{
		msg.send(_Output);
	}

	public synchronized void sendRequest(String appClass, CATBBMessage msg) throws CATBackboneException
	{
		msg.send(appClass, _Output);
	}

	public synchronized void sendRequestsSequence(String appClass, int num, CATBBMessage msg[]) throws CATBackboneException
	{
		// At most one message is sent: more than one throws CATBBexc_NotYetImplemented, and zero
		// or fewer sends nothing.
		if (num > 1)
			throw new CATBBexc_NotYetImplemented();
		else if (num == 1){
			sendRequest(appClass, msg[0]);
		} else {
			for (int i = 0;i < num;i++) {
				if (i == 0)
					msg[i].setMessageSpecifier(CATMsgSpecifiers.MultipleFirstPart);
				else if (i == num-1)
					msg[i].setMessageSpecifier(CATMsgSpecifiers.MultipleEndingPart);
				else msg[i].setMessageSpecifier(CATMsgSpecifiers.MultipleMiddlePart);
				msg[i].send(appClass, _Output);
			}
		}
	}

	/**
	 * Blocks until one whole record arrives and returns it as a message. With a server socket it
	 * reads from the answer connection, accepting it first if needed; without one it reads from
	 * the bus input that the reader thread also uses.
	 */
	public synchronized CATBBMessage getRequestAnswer(CATBBMessage question) throws CATBackboneException
	{
		DataInputStream dis = null;
		CATBackboneInputStream bis = null;
		
		if(_Srv!=null) try {

			if (_SockAnswr == null && _Srv != null) {
				// consider we are trying
				_Accepted = -1;
				// The reflective lookup runs once per instance; if it fails, bs_accept stays null
				// and the plain _Srv.accept() is used. A failed accept is tried again on the next
				// answer.
				if (first_bs == 1)
					{
						first_bs = 0;
						try
							{
								// Looks up a static get() and an accept(ServerSocket) on a browser
								// service class; when both are found, accepting goes through them
								// instead of _Srv.accept().
								Class ibs = Class.forName("com.lanvebex.catweb.tools.browser.BrowserServices");
								bs = ibs.getMethod("get", null).invoke(null, null);
								Class cl[] = new Class[1];
								cl[0] = Class.forName("java.net.ServerSocket");
								bs_accept = ibs.getMethod("accept",cl);
							}
						catch (Exception e)
							{
								if (CATBackboneEnv.debugLevel >= 0) {	
									e.printStackTrace();
									System.out.println("cannot get BrowserServices");
								}
							}
					}
				if (bs_accept != null)
					{
						Object args[] = new Object[1];
						args[0] = _Srv;
						try 
							{
								_SockAnswr =  (Socket)bs_accept.invoke(bs, args);
							}
						catch (Exception e)
							{
								if (CATBackboneEnv.debugLevel >= 0) {
									e.printStackTrace();
									System.out.println("cannot invoke BrowserServices.accept");
								}
							}
					}
				else
					_SockAnswr =  _Srv.accept();
			}

			// A new limit-tracking stream is wrapped around the same answer connection on each
			// call.
			bis = new CATBackboneInputStream(_SockAnswr.getInputStream());					
			dis = new DataInputStream(bis);
		} catch (IOException ie) {
			throw new CATBackboneException(
				"Internal IO error",
				CATBackboneException.S_InternalError,
				ie);
		}
		else {
			dis = _Input;
			bis = _bbIS;
		}

		int bytesInRecord=0;

		try {
			// Reads the 4-byte record length; the limit is set to it plus those 4 bytes, e.g. a
			// length of 100 gives 104.
			bytesInRecord=dis.readInt();
			bis.SetReadLimit(bytesInRecord+4);
		}
		catch (IOException e){
			if (CATBackboneEnv.debugLevel >= 0) 
				System.out.println("IOException "+e);
			throw new CATBackboneException("Internal IO error", CATBackboneException.S_InternalError, e);
		}

		CATBackboneHeader hdr = new CATBackboneHeader(dis);

		String msgClassFullName=null;
		
		try{
			// When no declared name matches, the bytes after the header are skipped, e.g. a record
			// length of 100 skips 100 minus HeaderSize.
			msgClassFullName= findFullName(hdr.getMessageClass());
		}
		catch (CATBackboneException te) {
			try {
				if (bytesInRecord>0){
					int bytesSkipped=dis.skipBytes(bytesInRecord-CATBackboneHeader.HeaderSize);
					if (CATBackboneEnv.debugLevel >= 0)
						System.out.println("skipping  "+bytesSkipped+" bytes");
				}
			}
			catch (IOException e) {e.printStackTrace();}
		}
		
		hdr.setFullMessageClass(msgClassFullName);

		CATBBMessage msg = hdr.createMessage();
		try {
			((CATIBBStream)msg).unstreamData(dis);

			// Bytes inside the record that unstreamData left unread are skipped so the next answer
			// starts at a length field; the limit is then cleared.
			int bytesUnread=bis.GetUnreadDataLength();
			if (bytesUnread!=0)
			{
				if (CATBackboneEnv.debugLevel >= 0)
					System.out.println("WARNING "+bytesUnread+" bytes left in socket after unstream");
				dis.skipBytes(bytesUnread);

			}

			bis.ResetReadLimit();
		}
		catch (IOException e) {
			throw new CATBackboneException("Error unstreaming class object", 
						CATBackboneException.S_InternalError, e);
		}

		if (msg != null) {
			// A service message as the answer is turned into a "nobody to answer" exception
			// instead of being returned.
			if (msg.getClass() == CATBBServiceMsg.class) {
				throw new CATBackboneException(
					"Error : nobody to answer",
					CATBackboneException.S_InternalError,
					null);
			}
		}
		
		return msg;
	}



	public int waitForPort() throws IOException
	{

		// Reads the length field and a 2-byte unsigned port, 0 to 65535, from the bus input; the
		// length is only logged.
		int len = _Input.readInt();
		int port = _Input.readUnsignedShort();
		if (CATBackboneEnv.debugLevel >= 5)
			System.out.println(" len = " + len + "Port=" + port);

		return port;

	}

	public void disconnect() throws CATBackboneException
	{
		// Rq : on pourrait attendre la matrice de com, ne faire qu'un shutdownOutput
	}
	
	/**
	 * Returns the first declared name, in declaration order, that is the short header name or ends
	 * with it after a '.'; "a.b.Foo" matches "Foo", "a.b.XFoo" does not. Throws when nothing matches.
	 */
	private String findFullName(String hdrMsgClass) throws CATBackboneException{
		for (int i=0; i<_FullNamesNum; i++){
			if (_FullNames[i].equals(hdrMsgClass) || _FullNames[i].endsWith("." + hdrMsgClass)){
				return _FullNames[i];
			}
		}
		throw new CATBackboneException("Name not found",CATBackboneException.S_InternalError,null);
	}
	
	public void run()
	{
		// Set again even if declare already did so; every way out of the loop reaches the final
		// reset to 0.
		_waiterThreadRunning=1;
		try 
		{
			if(CATBackboneEnv.debugLevel >= 5)System.out.println("Running "+Thread.currentThread().getName()+"\n");
			CATIMessageReceiver rcv;

			while (true) 
			{
				if(CATBackboneEnv.debugLevel >= 5)System.out.println("Waiting for next message \n");
				// What the last record left unread, when no receiver took it, is skipped first
				_Input.skipBytes(_bbIS.GetUnreadDataLength());
				_bbIS.ResetReadLimit();
				
				// The length is read through the channel rather than _Input.readInt: a channel
				// from Channels.newChannel is interruptible, so interrupting this thread while it
				// waits here closes the channel and raises ClosedByInterruptException.
				int intsize=4;
				
				//pour lire la longueur
				ByteBuffer b = ByteBuffer.allocate(intsize);
				//ok le resultat est mis dans b, which may take several reads; -1 once the bus has
				//closed the connection
				while (b.hasRemaining())
					if (_InputChannel.read(b) < 0)
						throw new java.io.EOFException("Connection closed by the bus");
				// An absolute get at index 0 reads the four bytes big-endian, the ByteBuffer
				// default and the same order DataInputStream.readInt uses in getRequestAnswer.
				int bytesInRecord=b.getInt(0);
                _bbIS.SetReadLimit(bytesInRecord+intsize);
                
				CATBackboneHeader hdr = new CATBackboneHeader(_Input);
				String msgClassShortName= hdr.getMessageClass();
				try{
					hdr.setFullMessageClass(findFullName(hdr.getMessageClass()));
				}
				catch (CATBackboneException te){
					if (CATBackboneEnv.debugLevel >= 0)
						System.out.println("Exception "+te);
					// a class never declared here: its record is skipped, and the reader goes on
					continue;
				}

				CATBBMessage message = hdr.createMessage();
				if(CATBackboneEnv.debugLevel >= 5)System.out.println("Message created");
				// The header extension is read into the message first; unstreamData then reads the
				// body from where the extension stopped.
				hdr.readExtension(message, _Input);
				((CATIBBStream) message).unstreamData(_Input);
				if(CATBackboneEnv.debugLevel >= 5)System.out.println("Data unstreamed");
				message.setToAnswerInfo(this, hdr);

				// Service messages are renamed by service id to the class names isDeclared
				// registers, so both kinds of reply reach its CATBBFindAppRcv; other ids keep
				// their class.
				if (msgClassShortName.equals("CATBBServiceMsg")) 
				{
					CATBBServiceMsg ssm = (CATBBServiceMsg) message;
					if (ssm._ServiceId == CATBBServiceMsg.CATBB_NobodyAnswers) 
					{
						message.setMessageClass("CATBBNoAnswer");
					}
					else if(ssm._ServiceId==CATBBServiceMsg.CATBB_IsDeclared){
						message.setMessageClass("CATBB_IsDeclared");
					}
				}
				if(CATBackboneEnv.debugLevel >= 5)System.out.println("Looking for receiver table of : " + message.getMessageClass());
				// Lookup goes by message class, then by destination application name; when either
				// fails the message is dropped, and its leftover bytes are skipped at the top of
				// the next loop.
				Hashtable table = (Hashtable) ReceiversTables.get(message.getMessageClass());

				if (table != null)
				{
					if(CATBackboneEnv.debugLevel >= 5)System.out.println("Looking for receiver of : ["+message.getDestinatorAppClass()+"]"+message.getDestinatorAppClass().length() );
					rcv = (CATIMessageReceiver) table.get(message.getDestinatorAppClass());

					if (rcv == null)
					{
						if (CATBackboneEnv.debugLevel >= 0)
							System.out.println("No receiver found ");
					}

					if (rcv != null)
					{
						if (rcv instanceof CATISpecifyCallingSpecs)
						{
							// Check wether the receiver needs to
							// be called in the MainThread
							CATISpecifyCallingSpecs spcRcv = (CATISpecifyCallingSpecs) rcv;
							if (spcRcv != null && spcRcv.CallOnlyInMainThread())
							{
								if (CATBackboneEnv.debugLevel >= 5)
									System.out.println("CallOnlyInMainThread required ");

								// A receiver that asks for the main thread goes to the jumper;
								// without a jumper it is called here on the reader thread instead.
								CATIMainThreadJumper jumper = CATBBServices.GetJumper();
								if (jumper != null)
								{
									jumper.Jump(message, rcv);
									// The message is whole, so this thread goes on reading while
									// Reception runs on the event thread.
									continue;
								}
								else if (CATBackboneEnv.debugLevel >= 0)
									System.out.println("Jump in MainThread failed");
							}
						}
						else if (CATBackboneEnv.debugLevel >= 5)
							System.out.println("CATISpecifyCallingSpecs not implemented");

						if (CATBackboneEnv.debugLevel >= 5){System.out.println("Calling Reception in ");}
						if (CATBackboneEnv.debugLevel >= 5){System.out.println("Thread <"+Thread.currentThread().getName()+">");}
						// Reception runs on this reader thread, so no further record is read until
						// it returns.
						rcv.Reception(message);

						int bytesUnread=_bbIS.GetUnreadDataLength();
						if (bytesUnread!=0)
						{
							if (CATBackboneEnv.debugLevel >= 0)
								System.out.println("WARNING "+bytesUnread+" bytes left in socket after unstream");
							_Input.skipBytes(bytesUnread);
						}

					    _bbIS.ResetReadLimit();

					}
				}

			}
		}
		catch (ClosedByInterruptException ie)
		{
			// ClosedByInterruptException is a subclass of IOException, so this catch must come
			// before the IOException one; it is reached when this thread is interrupted during a
			// channel read.
			if (CATBackboneEnv.debugLevel >= 0){System.out.println("ClosedByInterruptException :"+ie);System.out.println("_waiterThreadRunning set to 0");}
			_waiterThreadRunning=0;
		}
		catch (IOException ie) 
		{
			if (CATBackboneEnv.debugLevel >= 0)
			{	  
				if (CATBackboneEnv.debugLevel >= 0)
				{
					System.out.println("IOException :"+ie);
					System.out.println("_waiterThreadRunning set to 0");
				}
				_waiterThreadRunning=0;
			}
		}
		catch (CATBackboneException be)
		{
			// Any other failure also ends the loop; these catches differ only in what they log.
			if (CATBackboneEnv.debugLevel >= 0)
			{
				System.out.println("BB exception :"+be);
				System.out.flush();
				if (be.getOriginalException() != null)
					System.out.println("Original cause :" + be.getOriginalException());
			}

		}
		catch (Exception e) {
			if (CATBackboneEnv.debugLevel >= 0) {
				System.out.println("exception :" + e);
				e.printStackTrace();
			}
		}
		catch (Throwable t) {
			if (CATBackboneEnv.debugLevel >= 0) {
				System.out.println("Throwable :" + t);
				System.out.flush();
			}
		}

		if (CATBackboneEnv.debugLevel >= 5) {
			System.out.println("exiting run()");
			System.out.flush();
		}
		// Cleared however the loop ended, so callers can see the reader has stopped.
		_waiterThreadRunning=0;

	}

    	/**
    	 * Returns the status the find-app receiver records for v5Application, waiting up to
    	 * timeoutMs. The first call on an instance declares an application named "App" plus the
    	 * current time in hex (255 ms would give "Appff"). It routes both reply kinds under
    	 * CATV5_AllApplications to one CATBBFindAppRcv, which later calls reuse.
    	 */
    	public int isDeclared (String v5Application, long timeoutMs) throws CATBackboneException
	{
	  if (first_is_declared == 1)
	    {
	      String a = Long.toHexString(System.currentTimeMillis());
	      declare("App" + a);
	      _rcv = new CATBBFindAppRcv();
	      declareEventManaged("CATBBNoAnswer");
	      associateHandler("CATV5_AllApplications", "CATBBNoAnswer", 
			       _rcv);
	      declareEventManaged("CATBB_IsDeclared");
	      associateHandler("CATV5_AllApplications", "CATBB_IsDeclared", 
			       _rcv);
	      first_is_declared = 0;
	    }
	  // The receiver is reset before each query; a status of -1 after the wait is treated as no
	  // reply within timeoutMs.
	  _rcv.Reset();
	  CATBBFindAppMessage m = new CATBBFindAppMessage();
	  m.setMessageSpecifier(CATMsgSpecifiers.Acknowledge);
	  m.setMessageSpecifier(CATMsgSpecifiers.Reflexive);
	  // The reply arrives on the reader thread started by declare, which passes it to _rcv while
	  // this thread waits.
	  sendRequest(v5Application, m);
	  _rcv.Wait(timeoutMs);
	  int res;
	  if ((res = _rcv.GetAppStatus()) == -1)
	    throw new CATBackboneException("Timeout occured", 
					   CATBackboneException.S_TimeoutNoReply, 
					   null);
	  return res;
	}
}
