package com.lanvebex.com.backbone;

import com.lanvebex.com.sys.CATSysSignedCalls;

/**
 * Hands out communicators to the backbone bus. The ports, the local host, the default communicator
 * and its lookup flags are static, so every factory instance shares them.
 */
public class CATCommunicatorFactory implements CATICommunicatorFactory {     

  public CATCommunicatorFactory( ) { 
    CATBackboneEnv.Initialisations();
    // GetEnv fills in the ports only while S_DftPort is still 0, so ports set through
    // setBackbonePorts are kept when later factories are built.
    GetEnv();
  };


   /**
  * Sets debug level.
  * <br>
  * <b>Role:</b> sets the debug level for backbone trace.
  *
  * @param param 
  * The debug level value.
  *
  */
  public void  setDebugLevel(int param)
  { 
    CATBackboneEnv.debugLevel=param;
  }
   /**
  * Returns the Communicator for a specified Socket.
  * <br>
  * <b>Role:</b> get a communicator attached to the given socket. If a default communicator
  * was already created, it is returned instead.
  *
  * @param param 
  * The input socket.
  *
  * @return
  * A new (or already opened) communicator attached to the default bus server socket.
  *
  */
  public CATICommunicator getConnection(java.net.Socket param) throws CATBackboneException
  {
    // Once a default communicator exists it is returned as is, and param is not used.
    if(S_LookedForDefaultBus && S_FoundDefaultBus) return S_DefaultCom;
    try {
      S_LookedForDefaultBus = true;
      S_DefaultCom = new CATCommunicator(param);
      S_FoundDefaultBus =true;
    }
    catch (Exception e) {
      // On failure S_FoundDefaultBus keeps its old value, and the caller gets the error.
      throw new CATBackboneException("Internal IO error", CATBackboneException.S_InternalError, e);
    }
    return S_DefaultCom;
  }
 
  /**
   * Returns the Communicator.
   * <p>This factory method creates an object implementing the <code>CATICommunicator</code> interface.
   * </p>
   * <br><b>Role:</b> <p>get a communicator connected to the default bus server
   *   of the local host. If necessary, a local bus server is automatically started (if possible)
   *   </p>
   * 
   * @return A communicator attached to the default bus server of the local host.  The communicator can be used to
   * create and read backbone messages. 
   */
  public CATICommunicator  getConnection( ) throws CATBackboneException
  {
    java.net.Socket iSock;  
    // Retry counter: a connect failure at 10 starts CATSysDemon, 11 to 19 each wait 300 ms, and 20
    // gives up. That is about 2.7 s of waiting after the start. Success sets it to 25, which ends
    // the loop.
    int                tryit = 10;
    if(CATBackboneEnv.debugLevel >=3  )  System.out.println("-->CATICommunicator.getConnection");

    if(S_LookedForDefaultBus && S_FoundDefaultBus) {
      if(CATBackboneEnv.debugLevel >=5) System.out.println("found static instance of Communicator");
      // The cached communicator is reused only while its waiter thread counter is nonzero.
      // Otherwise it is dropped and a new socket is opened.
      if (S_DefaultCom._waiterThreadRunning != 0 ) {
	if(CATBackboneEnv.debugLevel >=3) System.out.println("<--CATICommunicator.getConnection");
      return S_DefaultCom;
      }
      else
	{
	  if(CATBackboneEnv.debugLevel >=5) System.out.println("reseting  Communicator");
	  S_DefaultCom=null;
	  S_FoundDefaultBus=false;
	}
    }
    do {
      try
        {
         S_LookedForDefaultBus = true;
         iSock = CATSysSignedCalls.getSocket("localhost", S_DftPort);
         S_DefaultCom = new CATCommunicator(iSock);
         S_FoundDefaultBus =true;
         tryit = 25;
	}
      catch (java.net.UnknownHostException uhe) {             
	      if(CATBackboneEnv.debugLevel >=0) { System.out.println("UnknownHostException"); uhe.printStackTrace(); }
              throw new CATBBexc_BusNotFound("Host [" +  S_LocalHost.getHostName() + "] not found when looking for default bus ", uhe);
      }
      catch (java.net.ConnectException coe) { 
              if(CATBackboneEnv.debugLevel >=5) { System.out.println("ConnectException"); }
              if (tryit == 0 ) {
                try { 
                   CATSysSignedCalls.getSocket("localhost", S_SbmPort).close();
                }
                catch (java.net.ConnectException ce) {
                   tryit = 9; // (10)
                }
                catch (java.io.IOException ie)       {
                   tryit = 9; // (10)
                }
	  }
     
	  else if (tryit == 10) {
		  if(CATBackboneEnv.debugLevel >=5) System.out.println("Starting CATSysDemon\n");
		  CATSysSignedCalls.exec("CATSysDemon");
          }
          else {
	        // Counts 11 to 19 have waited, so the ninth failure after starting the daemon ends the
	        // search.
	        if (tryit >= 20)
	        {
	   if(CATBackboneEnv.debugLevel >=3) System.out.println("<--CATICommunicator.getConnection throws CATBBexc_BusNotFound");
          	 throw new CATBBexc_BusNotFound(S_DftPort,coe);
                }
                try 
                { 
                   Thread.sleep(300);	
                } catch (Exception ex) {
                 if(CATBackboneEnv.debugLevel >=5) System.out.println("Exception in getConnection");
                }
	  }
          tryit++;
       
      }
      catch (java.io.IOException ioe) {
	      if(CATBackboneEnv.debugLevel >=5) { System.out.println("IOException"); }
              if(CATBackboneEnv.debugLevel >=3) System.out.println("<--CATICommunicator.getConnection throws CATBBexc_BusNotFound") ;
	      throw new CATBBexc_BusNotFound(S_DftPort,ioe);
      }
    catch (NullPointerException nullex) {
	      if(CATBackboneEnv.debugLevel >=5) { System.out.println("NullPointerException"); }
              throw new CATBackboneException("Internal error in communication software", CATBackboneException.S_InternalError, nullex);
    }


    } while (tryit <22 );
    if(CATBackboneEnv.debugLevel >=3) System.out.println("<--CATICommunicator.getConnection()");
    return S_DefaultCom;
    }

   /**
    * Returns the Communicator.
    * <p>This factory method creates an object implementing the <code>CATICommunicator</code> interface.
    * </p>
    * <br><b>Role:</b> <p>get a communicator connected to a private bus server
    *   of the local host. If necessary, a private bus server  is automatically started (by an  application). 
    *   If the given <i>iDesc</i> parameter specifies another  host, a private bus server is automatically started (by an  application). 
    *   </p>
    * 
    * @param iDesc (READ) 
    * The descriptor specifying the host and name of the private bus requested.
    *
    * @return A communicator attached to the private bus server specified.  The communicator can be used to
    * create and read backbone messages. 
    */
  public CATICommunicator  getConnection(CATBusDescriptor iDesc) throws CATBackboneException
  { 
        java.net.Socket       iSock, privSock;
        CATCommunicator       com;
	CATBBServiceMsg          svcMsg;
	// Starting at 0 tries the launcher port first. Starting at 10 would go straight to running the
	// start command.
	int                   tryit = 0;  //normal value==0
	int                   busNumber = S_DftPort;

	if(CATBackboneEnv.debugLevel >=3) System.out.println("-->CATICommunicator.getConnection(iDesc)");

	String hostname;
	hostname = S_LocalHost.getHostName();
	do
	{
		try
		{
			svcMsg = new CATBBServiceMsg( CATBBServiceMsg.CATBB_GetPrivateBus,
						   iDesc);
			// the request always goes to the default bus, also when a refused private bus is retried
			iSock = CATSysSignedCalls.getSocket("localhost", S_DftPort);
			com = new CATCommunicator( iSock );
                        // ask the bus daemon for the port of the private bus
			com.sendRequest(svcMsg);
			// busNumber starts as the default bus port. From here on it holds the private bus port
			// returned by the daemon, and that port is used for the second socket.
			busNumber = com.waitForPort();
			iSock.close();
			        
			// connect to the returned port
			hostname = iDesc.getHost().getHostName();
			privSock = null;
			if (hostname.equals(S_LocalHost.getHostName())) {
			  // if host is the local host, connect with the "localhost" name
    			  privSock = CATSysSignedCalls.getSocket("localhost", busNumber);
			}		
			else 
			  // else connect to the distant Host 
 			  privSock = CATSysSignedCalls.getSocket(hostname, busNumber);
			
			com = new CATCommunicator( privSock );
			if(CATBackboneEnv.debugLevel >=3) System.out.println("<--CATICommunicator.getConnection(iDesc)") ;
			return com;

		}
		catch (java.net.UnknownHostException uhe) { 
                        if(CATBackboneEnv.debugLevel >=0) {              
                               System.out.println("UnknownHostException"); uhe.printStackTrace();
                        }
                        throw new CATBBexc_BusNotFound("Host [" +  hostname + "] not found when looking for bus " + busNumber, uhe);
                }
                catch (java.net.ConnectException coe) {            
			// first try the launcher, then start the bus daemon, then wait and retry
			if (tryit==0) {
			   // If the launcher port accepts, the counter goes on from 1, so the start command at
			   // 10 follows nine waits. If not, it is set to 9 and the increment below makes it 10
			   // on the next failure.
			   try {
			       if(CATBackboneEnv.debugLevel >=5) System.out.println("Trying launcher (priv)");
			       privSock = null;
			       if (hostname.equals(S_LocalHost.getHostName())) {
			     	 privSock = CATSysSignedCalls.getSocket("localhost", S_SbmPort);
			       }
			       else
				 privSock = CATSysSignedCalls.getSocket(hostname, S_SbmPort);
			       if (privSock != null) privSock.close();
			   }
			   catch(java.net.ConnectException coex) {
                             if(CATBackboneEnv.debugLevel >=0) System.out.println("Unable to contact  launcher (priv)");
			       tryit = 9; //10
			   }
			   catch (java.io.IOException iex) {
			       tryit = 9;//10;
			   }
			}
			else if (tryit == 10) {
			  // The first start uses CATSysDemon and remembers it. A command set by setBackboneRS
			  // replaces it.
			  if(S_BBrunCmd == null) { CATSysSignedCalls.exec("CATSysDemon"); S_BBrunCmd="CATSysDemon"; } 
			  else { CATSysSignedCalls.exec(S_BBrunCmd);}
			}
			else {
                           // With the launcher unreachable, counts 11 to 20 each wait 300 ms,
                           // about 3 s, before the failure at 21 is thrown.
                           if (tryit > 20 ) 
                           { 
                                coe.printStackTrace();
			        throw new CATBBexc_BusNotFound(busNumber,coe);
                           }
                             try 
                             {
				   Thread.sleep(300);		
                             } 
                             catch (Exception ex) {
                              if(CATBackboneEnv.debugLevel >=5) System.out.println("Exception in getConnection");
                             }
			}
			if(++tryit >= 22)
			 return S_DefaultCom;
		}     
		catch (java.io.IOException ioe) {
		   throw new CATBBexc_BusNotFound(S_DftPort,ioe);
		}
		catch (NullPointerException nullex) {
                  throw new CATBackboneException("Internal error in communication software", CATBackboneException.S_InternalError, nullex);
		}                
	}
	while(true);
  }
  /**
  * Returns the descriptor of the specified bus name and located on the local host.
  *
  * @param param 
  * The bus name (in ASCII) of the  bus server requested.
  *
  * @return 
  * The bus descriptor.
  *
  */
  public CATBusDescriptor  generateBusDescriptor(String param)
  {
  // getBytes uses the platform default charset. Bus names in ASCII give the same bytes under the
  // usual default charsets.
  return new CATBusDescriptor(S_LocalHost,param.getBytes());
  }
  /**
  * Returns the descriptor of the specified bus name and located on the specified host.
  *
  * @param param1
  * The bus name (in ASCII) of the bus server requested.
  * @param param2
  * The name of the host where is running the bus server requested.
  *
  * @return 
  * The bus descriptor.
  *
  */
  public CATBusDescriptor  generateBusDescriptor(String param1,String param2) throws java.net.UnknownHostException
  {
  // Resolving the host name may do a DNS lookup and throws UnknownHostException if it fails.
  java.net.InetAddress inet=java.net.InetAddress.getByName(param2);
  return new CATBusDescriptor(inet,param1.getBytes());
  }

  /**
   * Wkp becomes the default bus port and Rep the port tried as a launcher or probe. A Wkp of 0
   * makes the next GetEnv reset both to 55555 and 55556.
   */
  public void  setBackbonePorts(int Wkp, int Rep) {
     S_DftPort = Wkp; 
     S_SbmPort = Rep; 
  }
  public void  setBackboneRS(String Cmd) {
     S_BBrunCmd = Cmd;
  }

  public void  GetEnv() {
    // Both ports are filled only together and only while the default port is unset.
    if ( S_DftPort == 0 ) {
         S_DftPort = 55555; 
         S_SbmPort = 55556;     
    }

      try      {
        // If the lookup fails, S_LocalHost keeps its previous value, which is null before any
        // success.
        S_LocalHost = java.net.InetAddress.getLocalHost();
      }
      catch ( java.net.UnknownHostException uhe )      {
	      if(CATBackboneEnv.debugLevel >=5) System.out.println("UnknownHostException in GetEnv") ;
      }

  }

  private static  java.lang.reflect.Method bs_newFileInputStream = null, bs_getFile = null;
  private static  java.lang.reflect.Method bs_getenv= null;
  private static  java.lang.reflect.Method bs_getOSTypeID= null;
  private static  Object bs = null;

  public int  GetServicesBBPort() {
  java.io.File    pserv;
  String osn, serviceName;
  String unsafeVal;
  java.io.BufferedReader br;
    // Any nonzero value is final for the life of the class, so the services file is read at most
    // once.
    if(BBSrvPort != 0 ) return BBSrvPort;
    // The default is stored before reading, so every failure below also returns and keeps 55555.
    BBSrvPort = 55555; //default value
    String finalName;
    osn = CATSysSignedCalls.getOSName();
    if ( osn == "WINDOWS") {
      unsafeVal = CATSysSignedCalls.getenv("SystemRoot");
      finalName=  unsafeVal + "\\system32\\drivers\\etc\\services";
    } 
    else if ( osn == null) {
      if(CATBackboneEnv.debugLevel >=0) System.out.println("1. cannot read BBport : default returned ");
      return BBSrvPort;
    }
    else
      finalName = "/etc/services"; 

    pserv = CATSysSignedCalls.getFile(finalName);
    
    if (pserv == null) {
      if(CATBackboneEnv.debugLevel >=0) System.out.println("2. cannot read BBport : default returned ");
      return BBSrvPort;
    } 
    
    java.io.FileInputStream sp = CATSysSignedCalls.newFileInputStream(pserv);

    if (sp == null ) {
      if(CATBackboneEnv.debugLevel >=0) System.out.println("3. cannot read BBport : default returned ");
        return BBSrvPort;
    }

    br = new java.io.BufferedReader(new java.io.InputStreamReader(sp));

    try (br) {
     
      String cl = null;
      do 
	{
	  cl = br.readLine();
	  int cs;
	  if (cl != null) 
	  { int pos=0;
	    java.util.StringTokenizer st=null, st3=null;
	    // A line starting with '#' is skipped. Text after a later '#' is cut off, so "catiav5bb
	    // 6000/tcp # bus" becomes "catiav5bb 6000/tcp ".
	    pos = cl.indexOf('#',0);
	    // skip comment lines, strip trailing comments
	    if ( pos == 0 ) continue;
	    if (pos != -1) {
		  st3 = new java.util.StringTokenizer( cl, "#");
		  cl=st3.nextToken();
	    }
	    st=new java.util.StringTokenizer(cl);
	    cs=st.countTokens();
	    // Blank lines and lines with more than four fields are ignored.
	    if ( cs == 0 || cs > 4) continue;
	    serviceName=st.nextToken();
	    // The first matching entry wins. One with no port is passed over; one with a non-numeric
	    // port ends the scan through the catch below and leaves the default.
	    if ( serviceName.equals("catiav5bb") ) {
	      // entry looks like "catiav5bb <port>/<protocol>"
	      if (!st.hasMoreTokens()) continue;
	      String etokPort = st.nextToken();
	      st=new java.util.StringTokenizer(etokPort, "/");
	      int scp=st.countTokens();
	      if (scp != 2 ) continue;
	      etokPort=st.nextToken();
		  // For "6000/tcp" the first of the two fields split at '/' gives port 6000.
		  BBSrvPort=Integer.parseInt(etokPort);
	      if(CATBackboneEnv.debugLevel >=5) System.out.println("Found BBSrvPort = " + BBSrvPort);
	      break;
	    }
	    
	  }
	} while (cl != null);
	
    }
    catch(Exception sockExp)      {
      if(CATBackboneEnv.debugLevel >=0) {
        System.out.println("cannot read BBport in services file, exception : " + sockExp);
	    sockExp.printStackTrace();
      }
    }

    
    return BBSrvPort;

  }

  /**
   * Returns the daemon's answer for the application, 0 if no socket could be opened, and -1 on a
   * lookup failure, an I/O failure or when the daemon does not come up.
   */
  public int  isAppDeclared(String AppIdentifier, long LicAttachIdentifier) 
          throws CATBackboneException
  {
    java.net.Socket iSock;               
    int tryit=10;
    if(CATBackboneEnv.debugLevel >=3) System.out.println("-->CATICommunicator.isAppDeclared(" + AppIdentifier + ", " + LicAttachIdentifier +")");
    if(S_DefaultCom != null && S_LookedForDefaultBus && S_FoundDefaultBus) {
      if (S_DefaultCom._waiterThreadRunning != 0 ) {
        int is=S_DefaultCom.isDeclared(AppIdentifier, LicAttachIdentifier); 
	    if(CATBackboneEnv.debugLevel >=3) System.out.println("<--CATICommunicator.isAppDeclared() returns " + is);
        return(is);
      }
      else
	  {
	    if(CATBackboneEnv.debugLevel >=5) System.out.println("isAppDeclared : reseting  Communicator");
	    S_DefaultCom=null;
	    S_FoundDefaultBus=false;
	  }
    }


      do {
      try {
         S_LookedForDefaultBus = true;
         // The port from the services file replaces S_DftPort for every later getConnection call
         // too.
         S_DftPort = GetServicesBBPort();
         iSock = CATSysSignedCalls.getSocket("localhost",S_DftPort);
	     // A null socket means the bus could not be reached. This case is reported as 0, not -1.
	     if(iSock == null) { 
	       if(CATBackboneEnv.debugLevel >=3) System.out.println(" <-- CATICommunicator.isAppDeclared() return 0");
               return (0);
               }
         S_DefaultCom = new CATCommunicator(iSock);
         S_FoundDefaultBus=true;
         tryit = 25;

      } catch (java.net.UnknownHostException uhe) {
             if(CATBackboneEnv.debugLevel >=0) System.out.println("UnknownHostException");
	     if(CATBackboneEnv.debugLevel >=3) System.out.println(" <-- CATICommunicator.isAppDeclared() return -1");
             return (-1);
      } catch (java.net.ConnectException coe) { 
              if(CATBackboneEnv.debugLevel >=0) System.out.println("isAppDeclared : ConnectException");
	     if(CATBackboneEnv.debugLevel >=3) System.out.println(" <-- CATICommunicator.isAppDeclared() return 0");
              if (tryit == 0 ) {
                try {
                      iSock = CATSysSignedCalls.getSocket("localhost",S_DftPort);   
		      if (iSock != null)  
			iSock.close();
                } catch (java.net.ConnectException ce) {
                      tryit = 9; // (10)
                } catch (java.io.IOException ie)       {
                      tryit = 9; // (10)
                }
	  }
      
	  else if (tryit == 10) {
	    if(CATBackboneEnv.debugLevel >=5) System.out.println("Starting CATSysDemon\n");
	    CATSysSignedCalls.exec("CATSysDemon");
          }
          else {
	        // Same schedule as getConnection: CATSysDemon is started at 10, then up to nine 300 ms
	        // waits, then -1.
	        if (tryit >= 20) { 
                   if(CATBackboneEnv.debugLevel >=3) System.out.println("isAppDeclared gives up starting CATSysDemon");
                   return -1;
                }
                try { 
                   Thread.sleep(300);	
                } catch (Exception ex) {
                   if(CATBackboneEnv.debugLevel >=5) System.out.println("Exception in isAppDeclared");
                }
           }
           tryit++;   
      } catch (java.io.IOException ioe) {
               if(CATBackboneEnv.debugLevel >=0) System.out.println("IOException");
	       if(CATBackboneEnv.debugLevel >=3) System.out.println(" <-- CATICommunicator.isAppDeclared() return -1");
               return(-1);
      } catch (NullPointerException nullex) {
	       if(CATBackboneEnv.debugLevel >=0) System.out.println("NullPointerException");
	       if(CATBackboneEnv.debugLevel >=3) System.out.println(" <-- CATICommunicator.isAppDeclared() return -1");
               return(-1);
      }
      } while (tryit <22);

      // Only reached after a successful connect, since every failure path above returns.
      int is2=S_DefaultCom.isDeclared(AppIdentifier, LicAttachIdentifier);
      if(CATBackboneEnv.debugLevel >=3) System.out.println("<--CATICommunicator.isAppDeclared() returns " + is2);
      return(is2);
     
  }

   // Entries for static members:
  static int S_DftPort=0, S_SbmPort=0;
  static java.net.InetAddress S_LocalHost;
  static String S_BBrunCmd=null; 
  static CATCommunicator S_DefaultCom;
  static boolean S_LookedForDefaultBus=false , S_FoundDefaultBus=false;
  // BB services port read from the services file
  static int BBSrvPort=0;

}
