/*
 * Creates bus connections for applications. getConnection() connects to the default bus port on
 * localhost, retrying through a daemon start and short sleeps. It keeps the single CATCommunicator
 * in static fields so later calls reuse it, and getConnection(Socket) fills the same cache from a
 * given socket. getConnection(CATBusDescriptor) asks the default bus for a private bus port and
 * returns a new, uncached communicator connected to it. Ports come from static fields, set by
 * setBackbonePorts or defaulted by GetEnv, which the constructor runs. GetServicesBBPort reads a
 * port from the system services file through reflective BrowserServices calls and caches it.
 */
package com.lanvebex.com.backbone;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

public class	CATCommunicatorFactory  
implements CATICommunicatorFactory
{

	// Environnement variables
	static int 	 S_DftPort=0;
	/**
	 * Port of the launcher process, probed when the bus refuses a connection; set together with
	 * S_DftPort.
	 */
	static int 	 S_SbmPort=0;
	static InetAddress S_LocalHost;
	static String S_BBrunCmd=null;

	/**
	 * The cached communicator is returned only when S_FoundDefaultBus is true.
	 * S_LookedForDefaultBus is set before each attempt, so after a failure it is true while found
	 * stays false, and the next call tries again.
	 */
	static CATCommunicator S_DefaultCom;
	static boolean S_LookedForDefaultBus;
	static boolean S_FoundDefaultBus;

	private static Method bs_newFileInputStream=null;
	private static Method bs_getFile=null;
	private static Method bs_getenv=null;
	private static Method bs_getOSTypeID=null;
	private static Object bs=null;
	/**
	 * 0 means the services file has not been read yet.
	 */
	static int BBSrvPort=0;


	public CATCommunicatorFactory() 
	{
		// GetEnv fills port defaults only while S_DftPort is 0, so ports set earlier on the static
		// fields survive a new factory.
		CATBackboneEnv.Initialisations();
		GetEnv();
	}
	public  CATICommunicator getConnection(Socket s)
	throws CATBackboneException
	{
		if ( S_LookedForDefaultBus &&  S_FoundDefaultBus)
		return S_DefaultCom;
		try
		{
			S_LookedForDefaultBus = true;
			S_DefaultCom = new CATCommunicator(s);
			S_FoundDefaultBus = true;
		}
		catch(Exception e)
		{throw new CATBackboneException("Internal IO error",CATBackboneException.S_InternalError, e);}
		return S_DefaultCom;
	}
	public  CATICommunicator getConnection()
	throws CATBackboneException
	{
		// loop_nb starts at 10. The first refusal runs the default daemon command, values 11 to 19
		// each sleep 300 ms before another try, and a refusal at 20 throws. That allows about 2.7
		// s of waiting after the start attempt.
		int loop_nb = 10;
		if ( S_LookedForDefaultBus &&  S_FoundDefaultBus)
		return S_DefaultCom;

		do
		{
			try
			{
				S_LookedForDefaultBus = true;
				Socket s = new Socket("localhost", S_DftPort);
				S_DefaultCom = new CATCommunicator(s);
				S_FoundDefaultBus = true;
				// 25 is past the loop bound of 22, so a connection ends the loop at once.
				loop_nb = 25;
			}
	
			catch(java.net.UnknownHostException e)
			{
				System.out.println("UnknownHostException");
				// S_LocalHost is used only for the message text here; the connection itself went
				// to localhost.
				throw new CATBBexc_BusNotFound("Host ["+S_LocalHost.getHostName()+"] not found when looking for default bus ",e);
			}
			catch(java.net.ConnectException e)
			{
				if (loop_nb == 0)
				{				
					try
					{
						Socket sb = new Socket("localhost", S_SbmPort );
						sb.close();
						loop_nb = 0;
					} catch(java.net.ConnectException esc)
					{
						loop_nb = 9;
					} catch(java.io.IOException ec)
					{
						loop_nb = 9;
					}
				} else if (loop_nb == 10)
				{
					try {
						Runtime.getRuntime().exec("CATSysDemon");
					} catch ( java.io.IOException eic ) {
						System.out.println("Unable to run bb daemon\n");
					} catch ( java.lang.SecurityException eic2 ) {
					}
				} else if (loop_nb >= 20)  /* give up */
				{
					throw new CATBBexc_BusNotFound(S_DftPort,e);
				} else
				{
					try {
						Thread.sleep(300);					
					} catch (java.lang.Exception e3) { }
				}
				loop_nb++;
			} 
			catch(java.io.IOException octet_e)
			{
				System.out.println("IOException");
				throw new CATBBexc_BusNotFound(S_DftPort,octet_e);
			}
			catch(java.lang.NullPointerException ne)
			{
				System.out.println("NullPointerException");
				throw new CATBackboneException("Internal error in communication software",CATBackboneException.S_InternalError, ne);
			}
		}
		while ( loop_nb < 22 );
		return S_DefaultCom;
	}

	public  CATICommunicator getConnection(CATBusDescriptor bdescr)
	throws CATBackboneException
	{
		// Starting at 0, the first refusal probes the launcher. If the launcher answers, later
		// refusals from 1 to 9 sleep 300 ms; if it does not, the count jumps to 10. At 10 the
		// start command runs once, 11 to 20 sleep, and a refusal above 20 throws.
		int loop_nb= 0; // Count occurences of java.io.IOException on BBSocket
		// PortNum starts as the default bus port and is overwritten by the private port the bus
		// returns, which the second socket connects to.
		int PortNum =  S_DftPort; // Last port used
		String hd = S_LocalHost.getHostName();
		CATBBServiceMsg bbs = null;
		CATCommunicator	rscPrivCom;
		Socket s;

		do
		{
			try
			{
				bbs = new CATBBServiceMsg(CATBBServiceMsg.CATBB_GetPrivateBus,bdescr);

				// the request always goes to the default bus, also when a refused private bus is retried
				s = new Socket("localhost", S_DftPort);
				// A temporary communicator is used only to send the request and read the returned
				// port, after which its socket is closed.
				rscPrivCom = new CATCommunicator(s);
				rscPrivCom.sendRequest(bbs);
				PortNum = rscPrivCom.waitForPort();
				s.close();

				hd  =   bdescr.getHost().getHostName();

				// The private bus on this machine is reached through localhost; any other host is
				// reached by its name.
				if ( hd.equals(S_LocalHost.getHostName()))
				s = new Socket("localhost", PortNum);
				else
				s = new Socket(hd, PortNum);

				// Each call builds a new communicator for the private bus and does not store it in
				// the static cache.
				return ( new CATCommunicator(s) );
			}
			catch(java.net.UnknownHostException e)
			{
				throw new CATBBexc_BusNotFound("Host ["+hd+"] not found when looking for bus "+PortNum,e);
			}
			catch(java.net.ConnectException e)
			{
				if (loop_nb == 0)
				{

					/* Normal connection failled */
					/* Try to contact the launcher process */
				 
					try
					{
						System.out.println("Trying launcher (priv)");
						// hd still holds the local name when the default bus refused, and the
						// descriptor's host when the private port refused, so the probe goes to
						// the host that refused.
						if ( hd.equals(S_LocalHost.getHostName()))
						s = new Socket("localhost", S_SbmPort );
						else
						s = new Socket(hd, S_SbmPort );
						s.close();

					} 
					catch(java.net.ConnectException esc)
					{
						System.out.println("Unable to contact  launcher (priv)");
						loop_nb = 9;
					}
					catch(java.io.IOException ec)
					{	
						loop_nb = 9;
					}
				} 
				else if (loop_nb == 10)
				{
					try 
					{
						// The first start without a configured command records the default
						// command, so later starts reuse it.
						if (S_BBrunCmd == null)
						{
							Runtime.getRuntime().exec("CATSysDemon");
							S_BBrunCmd = "CATSysDemon";
						}
						else
						Runtime.getRuntime().exec(S_BBrunCmd);
					} 
					catch ( IOException | SecurityException eic ) {}

				} 
				else if (loop_nb > 20)  /* give up */
				{
					e.printStackTrace();
					throw new CATBBexc_BusNotFound(PortNum,e);
				} 
				else
				{
					try {
						Thread.sleep(300);					
					} catch (java.lang.Exception e3) { };
				};
				if ( ++loop_nb >= 22 )
				return	S_DefaultCom;
			} 
			catch(java.io.IOException octet_e)
			{
				throw new CATBBexc_BusNotFound(S_DftPort,octet_e);
			}
			catch(java.lang.NullPointerException ne)
			{
				throw new CATBackboneException("Internal error in communication software",CATBackboneException.S_InternalError, ne);
			}
		}	while ( true );


	} 
	public CATBusDescriptor	generateBusDescriptor(String appname)
	{
		// The application name is stored as bytes in the platform default charset, with this
		// host's address.
		return new CATBusDescriptor(S_LocalHost,appname.getBytes());
	}

	public CATBusDescriptor generateBusDescriptor(String appname,
			String hostname)
	throws java.net.UnknownHostException
	{
		// An unresolvable host name raises UnknownHostException to the caller.
		return new CATBusDescriptor(InetAddress.getByName(hostname),
				appname.getBytes() );
	}
	public  void	setBackbonePorts(int NormalPort, int PrivatePort)
	{
		// The ports are static, so they apply to every factory and connection made afterwards.
		S_DftPort= NormalPort;
		S_SbmPort= PrivatePort;

	}
	public  void	setBackboneRS(String theCmd)
	{
		// Only the private-bus path uses this command; getConnection() always runs the default
		// daemon command.
		S_BBrunCmd = theCmd;
	}
	public  void	GetEnv()
	{
		if ( S_DftPort == 0 )
		{
			S_DftPort =55555;
			S_SbmPort =55556;
		}
		try
		{
			// If the local host cannot be resolved, S_LocalHost keeps its earlier value, which is
			// null at first.
			S_LocalHost = InetAddress.getLocalHost();

		}
		catch (java.net.UnknownHostException int_e)
		{}
	}

        public int GetServicesBBPort() {
                
                // The default is stored before the lookup, so any failure below returns it and
                // later calls skip the file.
                if ( BBSrvPort != 0 )
                        return BBSrvPort;
                
                BBSrvPort = 55555;
                
                try {
                        Class cls=Class.forName("com.lanvebex.catweb.tools.browser.BrowserServices");
                        Method m=cls.getMethod("get",null);
                        bs=m.invoke(null,null);
                        Class[] args = new Class[1];
                        
                        // for find the services file
                        bs_getOSTypeID =cls.getMethod("getOSTypeID");
                        
                        args[0]=Class.forName("java.io.File");
                        bs_newFileInputStream =cls.getMethod("newFileInputStream",args);
                        
                        args[0]=Class.forName("java.lang.String");
                        bs_getFile =cls.getMethod("getFile",args);
                        
                        args[0]=Class.forName("java.lang.String");
                        bs_getenv =cls.getMethod("getenv",args);
                        
                        if ((bs_getOSTypeID!=null) && (bs_getenv!=null) && (bs_newFileInputStream!=null) && (bs_getFile!=null)) {
                                Object[] oargs = new Object[1];
                                oargs[0] = null;
                                Integer osType=(Integer)bs_getOSTypeID.invoke(bs);
                                FileInputStream input = null;
                                String servicesFile = null;
                                Field f=cls.getField("OSTYPE_WINDOWS");
                                // On Windows the file sits under the SystemRoot environment
                                // directory; any other OS type reads /etc/services.
                                if (osType.intValue()==f.getInt(null)) {
                                        oargs[0] = "SystemRoot";
                                        String winPath = (String) bs_getenv.invoke(bs,oargs);
                                        servicesFile=winPath+"\\system32\\drivers\\etc\\services";
                                }
                                else
                                {
                                        servicesFile = "/etc/services";
                                }
                                oargs[0] = servicesFile;
                                // The path string in the argument array is replaced by the File
                                // that getFile returns, and the same array then opens the stream.
                                oargs[0]=(File)bs_getFile.invoke(bs,oargs);
                                input=(FileInputStream) bs_newFileInputStream.invoke(bs,oargs);       
                                BufferedReader file =  new BufferedReader(new InputStreamReader(input));
                        
                                // The try-with-resources closes the reader whether the scan
                                // breaks, ends or fails.
                                try (file) {
                                        String line = null;
                                        do {
                                                line = file.readLine();
                                                if (line  != null) {
                                                        int aComment = line.indexOf('#');
                                                        // In this do-while, continue jumps to the loop
                                                        // condition, which is true for any line read, so
                                                        // reading goes on.
                                                        if ( aComment == 0)
                                                                continue;
                                                        // Remove line comments
                                                        if ( aComment != -1) {	
                                                                // For text before a #, the first token keeps only
                                                                // that part: "name 6000/tcp # note" becomes "name
                                                                // 6000/tcp ".
                                                                StringTokenizer noncomment =
                                                                        new StringTokenizer(line,"#");
                                                                line = noncomment.nextToken();
                                                        }
                                                        StringTokenizer lst =
                                                                new StringTokenizer(line );
                                                        int nbstrings = lst.countTokens();
                                                        // A line must have 1 to 4 tokens, the first equal to
                                                        // the service name the code looks for and the second
                                                        // split by / into exactly two parts, such as
                                                        // 6000/tcp, which yields 6000.
                                                        if ( nbstrings == 0 ||
                                                             nbstrings	> 4)   // garbage
                                                                continue;
                                                        String catiav5bbs = lst.nextToken();
                                                        if ( !catiav5bbs.equals("catiav5bb") )
                                                                continue ;
                                                        if ( !lst.hasMoreTokens() )   // no port
                                                                continue ;
                                                        String bportnum	= lst.nextToken();
                                                        StringTokenizer my_stringtokenizer = new StringTokenizer(bportnum,"/");
                                                        if ( my_stringtokenizer.countTokens() != 2)
                                                                continue ;
                                                        // A port that is not a number throws here before the
                                                        // assignment, so the general handler logs it and the
                                                        // default stays.
                                                        BBSrvPort = Integer.parseInt(my_stringtokenizer.nextToken());
                                                        System.out.println("Found BBSrvPort = "+BBSrvPort);
                                                        // The first matching entry wins; later lines are not
                                                        // read.
                                                        break;
                                                }
                                        } while (line != null);
                                        		
                                } catch (IOException i) {
                                        System.out.println("IOException reading etc/services file");
                                }		
                        }
                } catch (java.lang.reflect.InvocationTargetException ite) {
					System.out.println("cannot read BBport in services file, exception : "+ite);
                	// Reflective calls wrap failures, so the target exception is unwrapped to log
                	// the real cause.
                	Throwable cause = ite.getTargetException();
        	    	System.out.println("Wrapped exception : "+cause.getMessage());
					cause.printStackTrace();
                } catch (Exception e) {
					System.out.println("cannot read BBport in services file, exception : "+e);
					e.printStackTrace();
                }
        	
                return BBSrvPort;
        }

        
}
