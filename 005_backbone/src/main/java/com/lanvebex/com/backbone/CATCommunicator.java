/*
 * Connects an application to a message bus over one socket. Requests are written to the bus
 * stream. A background thread reads length-prefixed records from it, matches each short class name
 * to a declared full name, builds the message and hands it to the receiver stored for that class
 * and destination application. Message classes must be declared with declareEventManaged before
 * associateHandler can attach receivers to them. declare sends the init message with the port of a
 * local server socket and starts the reader thread. getRequestAnswer reads a reply from a socket
 * accepted on that server socket, or from the bus stream when no server socket exists.
 */
package com.lanvebex.com.backbone;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

class CATCommunicator extends Thread implements CATICommunicator 
{


	ServerSocket _Srv;
	int	    _Accepted;		// to know if Accept was called
	Socket 	_SockToBus;
	Socket 	_SockAnswr;
	DataOutputStream 	_Output;
	DataInputStream 	_Input;
	CATBackboneInputStream 	_bbIS;  	  // input stream used in case of a Read Size verification
	int 		_alreadyRunning;
	CATIMessageReceiver _Receiver;
	Hashtable	ReceiversTables; // Table of table...
	/**
	 * Full class names declared so far, in declaration order; only the first _FullNamesNum entries
	 * are valid, and the array grows in steps of 10 slots.
	 */
	String[] _FullNames;
	int 	 _FullNamesNum;

	/**
	 * Static, so every instance shares the lookup result; it stays null when the reflective lookup
	 * fails, and getRequestAnswer then falls back to a plain accept.
	 */
	private static Method bs_accept=null;
	private static Object bs=null;
	/**
	 * Per instance, so each communicator tries the reflective lookup at most once, on its first
	 * answer that needs an accept.
	 */
	private int first_bs = 1;        
	private int first_is_declared =1;
	private CATBBFindAppRcv _rcv = null;
	static short _Ver_em = 2;
	static short _Ver_rcp = 2;


	public CATCommunicator(Socket s) throws IOException 
	{
		_SockToBus= s;																				// to the bus
		_Accepted = 0;
		_Output = new DataOutputStream(_SockToBus.getOutputStream());
		// Bus reads pass through _bbIS so a read limit can be set per record; _Input wraps it, so
		// both see the same bytes.
		_bbIS = new CATBackboneInputStream(_SockToBus.getInputStream());
		_Input = new DataInputStream(_bbIS);
		_alreadyRunning =0;
		ReceiversTables = new Hashtable();
		// _Ver_em and _Ver_rcp are static and start at 2; a CATV1App declare lowers them for all
		// instances, and a new communicator keeps them.

		try 
		{
			// The service message class is known from the start, so findFullName can resolve bus
			// service records; a failure here is ignored.
			declareEventManaged(CATBBServiceMsg.class.getName());
		} 
		catch (Exception e)
		{}
	}


	public void flush() throws IOException 
	{
		try 
		{
			_Output.flush();
		} 
		catch (IOException ioe) 
		{
			System.out.println("IOError in Send");
			throw ioe;
		}
	}


	public void declare(String appName ) 
	throws CATBackboneException
	{
		if ( _Srv == null)
		{
			try 
			{
				// Port 0 lets the system pick a free port; the server socket is created once and
				// reused by later declare calls.
				_Srv = new ServerSocket(0);	// Find an available port
			} 
			catch (IOException ioe)
			{}
		}
		CATBBMsgInit init = new CATBBMsgInit(
				0,
				CATBackboneEnv.getHost(),
				CATBackboneEnv.getUser(),
				appName,
				CATBackboneEnv.getUID(),
				_Srv.getLocalPort()
		);
		// The init message carries the local server port, which getRequestAnswer later accepts
		// answer connections on.
		init.send(_Output);
		// The isAlive check keeps a second declare from calling start again while the reader
		// thread runs.
		if (!isAlive()) 
		start();

	}

	public void declare(String appName, int flags ) 
	throws CATBackboneException
	{
		if ( _Srv == null)
		{
			try 
			{
				_Srv = new ServerSocket(0);	// Find an available port
			} 
			catch (IOException ioe)
			{}
		}
		// The V1 flag lowers both shared static version numbers and is then cleared from flags.
		if ( (flags & CATApplicationType.CATV1App) != 0){
			_Ver_em = 1;
			_Ver_rcp = 1;
			flags &= ~CATApplicationType.CATV1App;
		}

		System.out.println("_Srv.getLocalPort() "+_Srv.getLocalPort());
		CATBBMsgInit init = new CATBBMsgInit(
				0,
				CATBackboneEnv.getHost(),
				CATBackboneEnv.getUser(),
				appName,
				CATBackboneEnv.getUID(),
				_Srv.getLocalPort()
		);
		init.send(_Output);
		if (!isAlive()) 
		start();

	}


	/**
	 * @param className
	 * @throws CATBackboneException
	 */
	public synchronized void declareEventManaged(String className)
	throws CATBackboneException
	{
		if ( _FullNames == null)
		{
			_FullNames = new String[10];
			_FullNames[0] = className;
			_FullNamesNum =1;
		}
		else
		{
			// A count that is a multiple of 10 means the array is full: with 10 names a 20-slot
			// copy is made and the 11th name goes to index 10.
			if ( (_FullNamesNum % 10) == 0 )
			{
				String[] FNadd = new String[_FullNamesNum + 10];

				for (int i=0; i < _FullNamesNum; i++ )
				FNadd[i] = _FullNames[i];

				_FullNames = FNadd;
			}
			_FullNames[_FullNamesNum++] = className;
		}
		// A name can be appended twice, but its receiver table is created only on the first
		// declare, so receivers already stored are kept.
		Hashtable tbl = (Hashtable) ReceiversTables.get(className);
		if (tbl == null) 
		{
			tbl = new Hashtable();
			ReceiversTables.put(className, tbl);
		}
	}

	/**
	 * One message handler can handle several message class
	 */
	public void associateHandler(String ApplicationClass, 
			String FullMessageClass,
			CATIMessageReceiver rcv )
	throws CATBackboneException
	{
		// Each application class holds one receiver per message class, and a later put replaces
		// it; an undeclared message class has no table and gets a NullPointerException.
		Hashtable tbl = (Hashtable) ReceiversTables.get(FullMessageClass);
		if (tbl != null)
		{
			System.out.println("Adding receiver for : "+FullMessageClass+"= ["+ApplicationClass+"]"+
					ApplicationClass.length()   );

			tbl.put(ApplicationClass, rcv);
			return;
		}
		throw new NullPointerException();
	}


	synchronized public void sendRequest(CATBBMessage msg) 
	throws CATBackboneException
	{
		msg.send(_Output);
	}

	synchronized public void sendRequest(String Application, 
			CATBBMessage msg) 
	throws CATBackboneException
	{
		msg.send(Application, _Output);
	}

	synchronized public void sendRequestsSequence(
			String Application, 
			int numMsg,
			CATBBMessage[] msg)
	throws CATBackboneException
	{
		// More than one message throws NotYetImplemented, a single message is sent directly, and
		// with zero or fewer nothing is sent.
		if (numMsg > 1)
		throw new CATBBexc_NotYetImplemented();

		else if (numMsg == 1)
		sendRequest(Application,msg[0]);
		else
		for (int i=0; i<numMsg; i++) 
		{
			if ( i == 0 )
			msg[i].setMessageSpecifier(CATMsgSpecifiers.MultipleFirstPart);
			else if ( i == (numMsg-1) )
			msg[i].setMessageSpecifier(CATMsgSpecifiers.MultipleEndingPart);
			else
			msg[i].setMessageSpecifier(CATMsgSpecifiers.MultipleMiddlePart);

			msg[i].send(Application,_Output);

		}
	}

	synchronized public CATBBMessage getRequestAnswer(CATBBMessage msg) 
	throws CATBackboneException
	{
		DataInputStream int_Input;
		CATBackboneInputStream int_bbIS;
		try 
		{
			// The accept runs until it gives an answer socket, and _Accepted = -1 marks it tried.
			// Later answers reuse _SockAnswr. BrowserServices is looked up once per instance, and a
			// plain accept is used when it is unavailable.
			if (_Srv != null) {
				if ((_SockAnswr == null) && (_Srv != null)) {
					_Accepted = -1;
					if (first_bs == 1) {
						first_bs = 0;
						try {
							Class clazz = Class.forName("com.lanvebex.catweb.tools.browser.BrowserServices");
							Method m = clazz.getMethod("get", null);
							bs = m.invoke(null, null);
							Class[] args = new Class[1];
							args[0] = Class.forName("java.net.ServerSocket");
							bs_accept = clazz.getMethod("accept", args);
						} catch (Exception e) {
							System.out.println("cannot get BrowserServices");
						}
					}
					if (bs_accept != null) {
						Object[] oargs = new Object[1];
						oargs[0] = _Srv;
						try {
							_SockAnswr = (Socket) bs_accept.invoke(bs, oargs);
						} catch (Exception e) {
							System.out.println("cannot invoke BrowserServices.accept");
						}
					} else
						_SockAnswr = _Srv.accept();
				}
				// Each call wraps the answer socket in fresh streams, so read limits start over
				// for every answer.
				int_bbIS = new CATBackboneInputStream(
				_SockAnswr.getInputStream());
				int_Input = new DataInputStream(int_bbIS);
			} else {
				// Without a server socket the answer is read from the bus stream itself.
				int_Input = _Input;
				int_bbIS = _bbIS;
			}
			
			
		} 
		catch (IOException e) 
		{
			throw new CATBackboneException("Internal IO error",CATBackboneException.S_InternalError, e);
		}
		
		int lm = 0;
		try 
		{
			lm = int_Input.readInt();
			// The limit is the record length plus the 4 bytes of the length word just read, so
			// GetUnreadDataLength can tell what the message leaves behind.
			int_bbIS.SetReadLimit(lm + 4);
		} 
		catch (IOException e) 
		{ System.out.println("IOException "+e);
		  throw new CATBackboneException("Internal IO error",CATBackboneException.S_InternalError, e);}
		
		
		CATBackboneHeader answerHdr = new CATBackboneHeader(int_Input);
		String CompleteClassName = null;
		try
		{
			CompleteClassName = findFullName(answerHdr.getMessageClass());
		}
		catch (CATBackboneException e) // avoid a unstreaming failure.
		{
			// For an unknown class the rest of the record, lm minus the header size, is skipped,
			// and CompleteClassName stays null when it is passed to the header.
			if ( lm > 0)
			{
				try 
				{
					int skipped = int_Input.skipBytes(lm - CATBackboneHeader.HeaderSize);
					System.out.println("skipping  "+skipped+" bytes");
				} 
				catch (IOException e1) 
				{
					e1.printStackTrace();
				}
			}

		}
		answerHdr.setFullMessageClass(CompleteClassName);

		CATBBMessage answerMessage = answerHdr.createMessage();

		try 
		{
			((CATIBBStream)answerMessage).unstreamData(int_Input);


			// Bytes the unstream left inside the record are skipped, so the next answer starts at
			// its length word.
			int ulen = int_bbIS.GetUnreadDataLength(); 
			if ( ulen != 0)
			{
				System.out.println("WARNING "+ulen+
				" bytes left in socket after unstream");
				int_Input.skipBytes(ulen);
			}
			int_bbIS.ResetReadLimit();
		} 	
		catch (IOException e) 
		{
			throw new CATBackboneException("Error unstreaming class object",CATBackboneException.S_InternalError, e);
		}
		if (answerMessage != null)
		{
			// A service message in place of an answer is reported as an exception, not returned.
			if(answerMessage.getClass() == CATBBServiceMsg.class)
			{
				throw new CATBackboneException("Error : nobody to answer",CATBackboneException.S_InternalError, null);
			}
		}

		return answerMessage;
	}


	public int waitForPort() 
	throws IOException 
	{
		// Reads a length word and an unsigned 16-bit port; the factory calls this right after a
		// private-bus request on a communicator that was never declared, so no reader thread takes
		// the reply.
		int lm= _Input.readInt();	// length of message ; doesn't need it in this case
		int portNum = _Input.readUnsignedShort();
		System.out.println(" len = "+lm+"Port="+portNum);
		return(portNum); 
	}



	public void disconnect()
	throws CATBackboneException
	{
	}

	private String findFullName(String lastClassName) 
	throws CATBackboneException
	{
		// Matches by suffix and returns the first hit in declaration order: with
		// a.b.CATBBServiceMsg declared, CATBBServiceMsg resolves to it, and so would any shorter
		// name that ends the same way.
		for ( int i=0 ; i < _FullNamesNum; i++)
		{
			if ( _FullNames[i].endsWith(lastClassName) )
			return _FullNames[i];
		};
		throw new CATBackboneException("Name not found",CATBackboneException.S_InternalError, null);
	}	     


	/**
	 * Loops until any exception ends the thread. What a message leaves of its record is skipped
	 * after its Reception, or before the next message when no receiver took it.
	 */
	public void run() 
	{
		try 
		{
			do
			{
				System.out.println("Waiting for next message \n");
				// What the last record left unread, when no receiver took it, is skipped first
				_Input.skipBytes(_bbIS.GetUnreadDataLength());
				// Each record gets its own limit: reset, read the length, then limit to the length
				// plus the 4-byte word.
				_bbIS.ResetReadLimit();
				int lm= _Input.readInt();	// length of message
				_bbIS.SetReadLimit(lm + 4);
				CATBackboneHeader msgHdr = new CATBackboneHeader(_Input);
				// Find now the complete name if possible.
				String ClsName = msgHdr.getMessageClass();

				try 
				{
					msgHdr.setFullMessageClass(findFullName(msgHdr.getMessageClass()));
				}
				catch(CATBackboneException e)
				{
					System.out.println("Exception "+e);
					// a class never declared here: its record is skipped, and the reader goes on
					continue;
				}


				CATBBMessage msgObject = msgHdr.createMessage();
				System.out.println("Message created");
				// The header reads its extension into the message before the message body is
				// unstreamed.
				msgHdr.readExtension(msgObject, _Input);
				((CATIBBStream)msgObject).unstreamData(_Input);
				// The message keeps this communicator and its header so a receiver can answer
				// through them.
				msgObject.setToAnswerInfo(this,msgHdr);		
				// Service records are renamed by service id so they reach the CATBBNoAnswer or
				// CATBB_IsDeclared tables that isDeclared registers; other ids stay under the
				// service class name.
				if (ClsName.equals("CATBBServiceMsg"))
				{
					CATBBServiceMsg msgservice = (CATBBServiceMsg) msgObject;
					if ( msgservice._ServiceId == CATBBServiceMsg.CATBB_NobodyAnswers)	
						msgObject.setMessageClass("CATBBNoAnswer");
					else if (msgservice._ServiceId == CATBBServiceMsg.CATBB_IsDeclared)
						msgObject.setMessageClass("CATBB_IsDeclared");
				}
				System.out.println("Looking for receiver table of : "+msgObject.getMessageClass());

				// A message with no table, or with no receiver for its destination application, is
				// dropped here; its remaining bytes are skipped at the top of the next pass.
				Hashtable tbl = (Hashtable) ReceiversTables.get(msgObject.getMessageClass());
				if (tbl != null) 
				{
					System.out.println("Looking for receiver of : ["+msgObject.getDestinatorAppClass()+"]"+
					msgObject.getDestinatorAppClass().length());
					CATIMessageReceiver rcv = (CATIMessageReceiver)tbl.get(msgObject.getDestinatorAppClass());
					if (rcv != null)
					{
						boolean mustJump = false;
						// Only receivers that implement CATISpecifyCallingSpecs can ask for
						// main-thread delivery; when no jumper is available, Reception runs on
						// this thread instead.
						if (rcv instanceof CATISpecifyCallingSpecs){
							CATISpecifyCallingSpecs ExtReceiver = (CATISpecifyCallingSpecs) rcv;
							if ( ExtReceiver != null)
								mustJump = ExtReceiver.CallOnlyInMainThread();
							if ( mustJump )
							{

								System.out.println("CallOnlyInMainThread required ");
								CATIMainThreadJumper bbMT = CATBBServices.GetJumper();
								if ( bbMT != null )
								{
									// the reception is handed over to the main thread; the message is
									// whole, so this reader goes on with the next one
									bbMT.Jump(msgObject,rcv);
									continue;
								}
								else
								System.out.println("Jump in MainThread failed");
							}
						} else {
							System.out.println("CATISpecifyCallingSpecs not implemented");
						}

						System.out.println("Calling Reception in ");
						System.out.println("Thread <"+Thread.currentThread().getName()+">");
						rcv.Reception(msgObject);

						// Only after a reception on this thread is the rest of the record skipped
						// here.
						int ulen = _bbIS.GetUnreadDataLength(); 
						if ( ulen != 0)
						{
							System.out.println("WARNING "+ulen+
							" bytes left in socket after unstream");
							_Input.skipBytes(ulen);
						}
						_bbIS.ResetReadLimit();
					}
				}

			} while (true);
		}
		catch(IOException e_io)
		{
			System.out.println("IO exception :"+e_io);
		}
		catch(CATBackboneException e_bb)
		{
			System.out.println("BB exception :"+e_bb);
			Exception c = e_bb.getOriginalException();
			if ( c != null )
			System.out.println("Original cause :"+c);
		}
		catch(Exception e2)
		{
			System.out.println("exception :"+e2);
		}
	}

	public int isDeclared(String ApplicationClass,long TimeOut)
	throws CATBackboneException
	{
		// The flag makes this setup run once per communicator. It declares an application named
		// from the current time in hex and routes both service replies to _rcv.
		if (first_is_declared == 1) {
			String an_appli_class = Long.toHexString(System.currentTimeMillis());
			declare("App" + an_appli_class);            
			_rcv = new CATBBFindAppRcv();
			declareEventManaged("CATBBNoAnswer");
			associateHandler("CATV5_AllApplications", "CATBBNoAnswer", _rcv);
			declareEventManaged("CATBB_IsDeclared");
			associateHandler("CATV5_AllApplications", "CATBB_IsDeclared", _rcv);
			first_is_declared = 0;
		}
		// The shared receiver is reset before each request, so its status reflects only the reply
		// to this find message.
		_rcv.Reset();
		CATBBFindAppMessage findAppMsg = new CATBBFindAppMessage();
		// The find message is marked both Acknowledge and Reflexive before it is sent to the given
		// application class.
		findAppMsg.setMessageSpecifier(CATMsgSpecifiers.Acknowledge);
		findAppMsg.setMessageSpecifier(CATMsgSpecifiers.Reflexive);
		sendRequest(ApplicationClass,findAppMsg);

		_rcv.Wait(TimeOut);

		// A status of -1 after the wait is reported as a timeout; any other value is returned as
		// is.
		int result = _rcv.GetAppStatus();

		if (result == -1)
		throw new CATBackboneException("Timeout occured",CATBackboneException.S_TimeoutNoReply, null);

		return result; 
	}


}
