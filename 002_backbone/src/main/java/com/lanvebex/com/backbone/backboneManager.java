/*
 * Sends backbone messages over the default local bus. Send gets a communicator from getCom, which
 * builds a new CATCommunicatorFactory on every call and asks it for the default connection, so the
 * factory's shared static communicator is reused while its waiter thread runs.
 */
package com.lanvebex.com.backbone;

public class backboneManager {

    	private static CATCommunicatorFactory Fac=null;
	private static CATICommunicator Com=null;

	/*
	 * Get the factory and the connection and Send the message 
	 */
    public static void Send(CATBBMessage message)
    {
    	try {
	    CATICommunicator Com=getCom();
	    	if(Com!=null)
	    		Com.sendRequest("DMU", message);
	    	else
	    		System.out.println("Not Able to access CATCommunicator");

    	}
    	
		catch(CATBackboneException iExpt) {
		    if (iExpt instanceof CATBackboneException) 
		    {
			System.err.println("Exception occured in Backbone " + iExpt);
		        if (iExpt.getOriginalException() != null) 
		            System.err.println("Original error cause :" + iExpt.getOriginalException());
		    }
		    else 
		    {
		        iExpt.printStackTrace();
		    }
		}
    }
    
    
    /**
     * Returns null if getConnection throws, after printing the error and any original cause; Send
     * then prints a notice and sends nothing.
     */
    public static CATICommunicator getCom()
    {
    
    	try {
    		Fac=new CATCommunicatorFactory();
			System.out.println("Fac="+Fac);
    		Com=Fac.getConnection();
    		System.out.println("Com="+Com);
    		return Com;
    	}
    	 catch(CATBackboneException iExpt) {
		         System.err.println("Exception occured in Backbone " + iExpt);
		 
		        if (iExpt.getOriginalException() != null) 
		            System.err.println("Original error cause :" + iExpt.getOriginalException());
		}   return null;
    }

    
}
