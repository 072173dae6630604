/*
 * Holds process-wide backbone settings in static fields. Initialisations looks up the local host
 * and allocates a SIZE_U_ID-byte id, and getHost and getUID read these, so Initialisations must
 * run first. getUser reads user.name once and caches it in lower case.
 */
package com.lanvebex.com.backbone;

import com.lanvebex.com.sys.CATSysSignedCalls;

import java.net.InetAddress;
import java.net.UnknownHostException;

class CATBackboneEnv {	

  static InetAddress _LocalHost;
  static String _UserName;
  static byte[] _UniqueId;
  public static int debugLevel = 0 ;
  static int _getuserdone = 0;

  static void Initialisations () {

    try
    {
     _LocalHost=InetAddress.getLocalHost();
    }
    catch (UnknownHostException e) { if ( CATBackboneEnv.debugLevel >= 5 ) System.out.println("UnknownHostException in Initialisations"); }
    _UniqueId = new byte[CATBackboneHeader.SIZE_U_ID];    
  }

  static String getUser()
  {
    if ( _getuserdone == 1 )
      return _UserName;

    // The flag is set before the property is read, so a null or empty property is never read again
    // and null is returned from then on.
    _getuserdone = 1;
	String UserGetProperty = CATSysSignedCalls.getProperty("user.name");
	if (UserGetProperty != null && !UserGetProperty.equals(""))
	{	    
	  _UserName = UserGetProperty.toLowerCase();
	}
	System.out.println("secured getProperty user.name = " + _UserName );
	return _UserName;
  } 

  static String getHost() { return _LocalHost.getHostName(); }
  static byte[] getUID() { return _UniqueId; }

}
