package com.lanvebex.catjsystem.catjsylm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * <code>CATLM</code> is the CATJsyst facility for using catlm.apk2. To use it
 * you need <br/>
 * <ol>
 * <li>First to {@link CATLM#Make(String)} in your main().</li>
 * <li>Then to call {@link CATLM#initialize()}. If an exception is raised you must terminate
 * your program.</li>
 * <li>Then an open/close context is necessary for each thread using <code>CATLM</code>.
 * This is done by using {@link CATLM#openContext()} and {@link CATLM#closeContext(CATLMContext)}.</li>
 * <li>To request a product you use {@link CATLM#request( CATLMContext, String, boolean, CATLMLicenseListener ) CATLM.request(CATLMContext, String ... )}.
 * If an exception is raised this means the requested product is NOT granted.</li>
 * <li>To release a product you use {@link CATLM#release(CATLMContext, CATLMTransaction)}.
 * If an exception is raised this means the requested product is NOT released. Anyway it
 * will be released Java side.
 * </li>
 * <li>To test whether a product is granted or not without requesting it use {@link CATLM#isProductAuthorized(CATLMContext, String)}.</li>
 * <li>To know whether a feature is granted or not use
 * {@link CATLM#isFrameworkAuthorized(CATLMContext, String, int)}.</li>
 * </ol>
 * 
 */
public final class
CATLM
{
	/**
	 * Listeners interested about license failure
	 */
	private List<CATLMLicenseListener> listeners;

	/**
	 * The native library must be loaded before any native method runs. If it is missing, loading
	 * this class fails.
	 */
	static
	{
		System.loadLibrary( "CATLMjni" );
	}

	// All of the requests done within this process
	private List<CATLMTransaction> transactions;

	/**
	 * This is the list of all valid products licensed by the license
	 * manager. Only those products can be requested.
	 */
	private CATLMProduct[] allProducts;
	private Map<String, CATLMProduct> mapProducts;

	// the path passed to the native initialization
	private String iCPath;

	// True if Java wrapper has been initialized
	private boolean inited;

	// One single instance
	private static CATLM theInstance;

	// Time laps between 2 CatLm Check.
	private int checkPeriod = 1000;

	public
	CATLM( String iPath )
	{
		super();
		transactions = new Vector<CATLMTransaction>();
		listeners = new Vector<CATLMLicenseListener>();
		iCPath = iPath;
		// The public constructor always replaces the singleton, even when one already exists.
		theInstance = this;
	}

	/**
	 * This method makes the unique instance for the CATLM.
	 * 
	 * ONE SINGLE LINE OF CODE TO ADD IN YOUR main() :
	 * CATLM.Make(xmlPath);
	 * 
	 * @param iCPath
	 *            The path passed to the native initialization
	 */
	public synchronized static CATLM
	Make( String iCPath )
	{
		// An existing instance is returned as is, and the new path is ignored.
		if ( theInstance == null )
		{
			theInstance = new CATLM( iCPath );
		}
		return theInstance;
	}

	/**
	 * Call it just after Make method. This method initializes the CATLM
	 * singleton and loads the available products.
	 * 
	 * WARNING : if an exception is thrown, user MUST abort startup process.
	 * 
	 * @throws CATLMException
	 */
	public synchronized void
	initialize() throws CATLMException
	{
		// CATLM already terminated. NO need to continue
		if ( theInstance == null )
		{
			throw new CATLMException( "CATLM has terminated" );
		}

		if ( !inited )
		{
			// The flag is set before initialize0. If initialize0 throws, a second call does
			// nothing, which is why startup must be aborted.
			inited = true;
			// The heartbeat is read only here, so setHeartbeat has to be called before initialize.
			allProducts = initialize0( iCPath, checkPeriod );
			mapProducts = new HashMap<String, CATLMProduct>();

			for ( CATLMProduct pp : allProducts )
			{
				// If two products share a name, the later one replaces the earlier in the map.
				mapProducts.put( pp.getName(), pp );
			}

			shutdownThread = new ShutdownThread();
			Runtime.getRuntime().addShutdownHook( shutdownThread );

			StringBuilder buf = new StringBuilder( getTracePrefix() );
			buf.append( " CATLM initialized" );
			System.out.println( buf.toString() );
		}
	}

	/**
	 * 
	 * This method allows to change the delay between CatLm check.
	 * 
	 * Call it just before initialize method if you prefer to change the default
	 * delay (1000). @param iSleepTime delay between checks
	 */
	public void
	setHeartbeat( int iSleepTime )
	{
		checkPeriod = iSleepTime;
	}

	/**
	 * @return The delay between CatLm checks
	 */
	public int
	getHeartbeat()
	{
		return checkPeriod;
	}

	/**
	 * Adds a listener to listen to license events.
	 * 
	 */
	public void
	addLicenseListener( CATLMLicenseListener iListener )
	{
		listeners.add( iListener );
	}

	/**
	 * Removes a listener from the list of available listeners
	 * 
	 */
	public void
	removeLicenseListener( CATLMLicenseListener iListener )
	{
		listeners.remove( iListener );
	}

	/**
	 * This method gives access to the product array.<br>
	 * You can't request a product which is not in this array.
	 * 
	 * @return An array of CATLMProduct. the size of the array is the number of
	 *         declared product
	 */
	public CATLMProduct[]
	getProductArray()
	{
		return allProducts;
	}

	/**
	 * Opens a context
	 * 
	 * Return created context, or null if CATLM has terminated
	 */
	public synchronized CATLMContext
	openContext()
	{
		// CATLM already terminated. NO need to continue
		if ( theInstance == null )
		{
			return null;
		}

		CATLMContext rs = new CATLMContext();

		StringBuilder buf = new StringBuilder( getTracePrefix() );
		buf.append( " Opening context " ).append( rs.getIdentifier() );
		System.out.println( buf.toString() );

		openContext0( rs.getIdentifier() );
		return rs;
	}

	/**
	 * Closes a context and releases all of its transactions
	 * 
	 * @param iCtx
	 *            The context
	 */
	public synchronized void
	closeContext( CATLMContext iCtx ) throws CATLMException
	{
		// CATLM already terminated. NO need to continue
		if ( theInstance == null )
		{
			throw new CATLMException( "CATLM has terminated" );
		}

		String ctxId = iCtx.getIdentifier();

		StringBuilder buf = new StringBuilder( getTracePrefix() );
		buf.append( " Closing context " ).append( ctxId );
		System.out.println( buf.toString() );

		// Collect the transactions associated to iCtx
		List<CATLMTransaction> toBeRemoved = new ArrayList<CATLMTransaction>();
		// Matching transactions are gathered first and removed in a second loop. Removing from the
		// list while iterating it would make the iterator fail.
		for ( CATLMTransaction trns : transactions )
		{
			if ( trns.getContext() == iCtx )
			{
				toBeRemoved.add( trns );
			}
		}

		for ( CATLMTransaction trns : toBeRemoved )
		{
			// The transaction leaves the Java list before the native release, so it is dropped
			// Java side even if release0 throws.
			transactions.remove( trns );

			try
			{
				StringBuilder b = new StringBuilder( getTracePrefix() );
				b.append( " Releasing " ).append( trns );
				System.out.println( b.toString() );

				release0( ctxId, trns.getProduct().getName() );
			}
			catch ( CATLMException e )
			{
				System.out.println( e.getMessage() );
			}
		}

		// The native context is closed even when some releases failed, because those errors are
		// only printed.
		closeContext0( ctxId );
	}

	/**
	 * This method request a product
	 * 
	 * @param iCtx
	 *            The context associated with the request
	 * @param iProductName
	 *            The name of the requested product
	 * @param iKeepRef
	 *            Not used
	 * @param iListener
	 *            Listener notified when a check fails for this transaction
	 * 
	 * @return The associated transaction
	 * 
	 * @throws CATLMException
	 *             If the requested product was not granted
	 */
	public synchronized CATLMTransaction
	request( CATLMContext iCtx,
			 String iProductName,
			 boolean iKeepRef,
			 CATLMLicenseListener iListener ) throws CATLMException
	{
		// CATLM already terminated. NO need to continue
		if ( theInstance == null )
		{
			throw new CATLMException( "CATLM has terminated" );
		}

		// Once any check has failed, every later request in this process is refused. Nothing here
		// resets the flag.
		if ( aCheckHasFailed )
		{
			throw new CATLMException( iProductName + " cannot be requested; a check has failed" );
		}

		// Names missing from the product list are rejected before any native call.
		CATLMProduct pp = mapProducts.get( iProductName );
		if ( pp == null )
		{
			StringBuilder buf = new StringBuilder( getTracePrefix() );
			buf.append( " ERROR: NO such product " ).append( iProductName );
			System.out.println( buf.toString() );
			throw new CATLMException( "No such product " + iProductName );
		}

		// A transaction for the same context and product (compared by identity) is reused and its
		// count raised. No second native request is made, so a context holds at most one
		// transaction per product.
		for ( CATLMTransaction trns : transactions )
		{
			if ( trns.getContext() == iCtx &&
					trns.getProduct() == pp )
			{
				trns.addRef();
				StringBuilder b = new StringBuilder( getTracePrefix() );
				b.append( " Product " )
						.append( iProductName )
						.append( " already granted (transId=" )
						.append( trns )
						.append( ')' );
				System.out.println( b.toString() );
				return trns;
			}
		}

		String ctxId = iCtx.getIdentifier();

		StringBuilder buf = new StringBuilder( getTracePrefix() );
		buf.append( "Requesting product " ).append( pp.getName() );
		System.out.println( buf.toString() );

		// The native request comes before the transaction is recorded. If it throws, nothing is
		// added and the product counts as not granted.
		request0( ctxId, pp.getName() );

		CATLMTransaction rs = new CATLMTransaction( iCtx, pp, iListener );
		transactions.add( rs );
		return rs;
	}

	/**
	 * Release a Transaction
	 * 
	 * The product is released once the transaction has no more references
	 * 
	 * @param iCtx
	 *            The context of the transaction
	 * @param iTrans
	 *            The transaction to be released
	 */
	public synchronized void
	release( CATLMContext iCtx,
			 CATLMTransaction iTrans ) throws CATLMException
	{
		// CATLM already terminated. NO need to continue
		if ( theInstance == null )
		{
			throw new CATLMException( "CATLM has terminated" );
		}

		StringBuilder buf = new StringBuilder( getTracePrefix() );
		buf.append( " Releasing " ).append( iTrans );
		System.out.println( buf.toString() );

		if ( !transactions.contains( iTrans ) )
		{
			throw new CATLMException( "No such transaction " + iTrans );
		}

		// A transaction can only be released through the context that requested it.
		if ( iTrans.getContext() != iCtx )
		{
			throw new CATLMException( "Transaction " + iTrans + " not part of context " + iCtx.getIdentifier() );
		}

		// The native release happens only when the count reaches 0. Each request for the same
		// context and product adds a reference, so a product requested twice needs two releases
		// before the license is returned.
		if ( iTrans.release() == 0 )
		{
			transactions.remove( iTrans );
			release0( iCtx.getIdentifier(), iTrans.getProduct().getName() );
		}
	}

	/**
	 * Same as #closeContext
	 */
	public void
	release( CATLMContext iCtx ) throws CATLMException
	{
		closeContext( iCtx );
	}

	/**
	 * @return True if the product is granted in the specified context. False
	 *         otherwise. No exception is thrown
	 */
	public synchronized boolean
	isProductAuthorized( CATLMContext iCtx,
						 String iProduct )
	{
		if ( theInstance == null )
		{
			return false;
		}

		try
		{
			// Native errors are printed and reported as false, so callers cannot tell a failure
			// from a refusal.
			return isProductAuthorized0( iCtx.getIdentifier(), iProduct );
		}
		catch ( CATLMException e )
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * @return True if the framework is granted in a specified context. False
	 *         otherwise. No exception is thrown.
	 */
	public synchronized boolean
	isFrameworkAuthorized( CATLMContext iCtx,
						   String iMnemo,
						   int iMode )
	{
		if ( theInstance == null )
		{
			return false;
		}

		try
		{
			return isFrameworkAuthorized0( iCtx.getIdentifier(), iMnemo, iMode );
		}
		catch ( CATLMException e )
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The method is doing the exact opposite as the initialize one: Try to
	 * release as many keys you requested from the system.
	 */
	public void
	terminate()
	{
		if ( theInstance != null )
		{
			StringBuilder buf = new StringBuilder( getTracePrefix() );
			buf.append( " Terminating" );
			System.out.println( buf.toString() );

			// Only contexts that still own a transaction are found here. Contexts with none are
			// not closed natively.
			List<CATLMContext> contexts = new Vector<CATLMContext>();
			for ( CATLMTransaction trns : transactions )
			{
				if ( !contexts.contains( trns.getContext() ) )
				{
					contexts.add( trns.getContext() );
				}
			}

			for ( CATLMContext ctx : contexts )
			{
				try
				{
					// closeContext throws once theInstance is null, so contexts must be closed
					// before the instance is cleared below.
					closeContext( ctx );
				}
				catch ( CATLMException e )
				{
					buf = new StringBuilder( getTracePrefix() );
					buf.append( ' ' ).append( e.getMessage() );
					System.out.println( buf.toString() );
				}
			}

			transactions.clear();
			listeners.clear();
			// Clearing the instance makes every guarded method refuse or return null/false from
			// now on. A later Make call would build a new instance.
			theInstance = null;

			terminate0();
			// When terminate runs from the shutdown hook itself, the VM is already shutting down
			// and this call throws. The hook's catch absorbs that.
			Runtime.getRuntime().removeShutdownHook( shutdownThread );
			shutdownThread = null;
		}
	}

	private ShutdownThread shutdownThread;
	private static class
	ShutdownThread extends Thread
	{
		@Override
		public void
		run()
		{
			try
			{
				if ( theInstance != null )
				{
					theInstance.terminate();
				}
			}
			catch ( Throwable t )
			{

			}
		}
	}

	@Override
	protected void
	finalize() throws
				Throwable
	{
		// Garbage collection of the instance triggers the same termination as an explicit
		// terminate call.
		terminate();
		super.finalize();
	}

	// true if a check has failed while running
	private boolean aCheckHasFailed;

	/**
	 * Notifies the listeners and removes the transactions matching the given
	 * context and product
	 */
	protected void
	checkFailed( String iContextId,
				 String iProduct )
	{
		if ( theInstance == null )
		{
			return;
		}

		// Matching transactions are dropped without a native release. Global listeners are
		// notified first, then the transaction's own listener.
		aCheckHasFailed = true;

		List<CATLMTransaction> toBeRemoved = new ArrayList<CATLMTransaction>();

		for ( CATLMTransaction trans : transactions )
		{
			// Matching is by product name and context identifier strings, not by object identity.
			if ( trans.getProduct().getName().equals( iProduct ) &&
					trans.getContext().getIdentifier().equals( iContextId ) )
			{
				CATLMLicenseEvent e = new CATLMLicenseEvent( trans );
				for ( CATLMLicenseListener listener : listeners )
				{
					listener.checkFailed( e );
				}

				CATLMLicenseListener lstn = trans.getListener();
				if ( lstn != null )
				{
					lstn.checkFailed( e );
				}

				toBeRemoved.add( trans );
			}
		}

		for ( CATLMTransaction trans : toBeRemoved )
		{
			transactions.remove( trans );
		}
	}

	protected void
	displayMessageFromCATLM( String iKey,
							 String iMessage )
	{
		StringBuilder b = new StringBuilder( getTracePrefix() );
		b.append( ' ' ).append( iKey ).append( " : " ).append( iMessage );
		System.out.println( b.toString() );
	}

	private static String
	getTracePrefix()
	{
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
		// prefix reads as bracketed day/month/year and time with tenths of a second, then
		// "[0001]", then "[JAVA ]".
		String rs = new SimpleDateFormat( "dd/MM/yy HH:mm:ss.S" ).format( new Date() );
		StringBuilder buf = new StringBuilder();
		buf.append( '[' ).append( rs ).append( ']' );
		buf.append( '[' ).append( "0001" ).append( ']' );
		buf.append( '[' ).append( "JAVA " ).append( ']' ).append( ' ' );

		return buf.toString();
	}

	private native CATLMProduct[] initialize0( String iCPath,
											   int checkPeriod ) throws CATLMException;

	private native void request0( String iContextId,
								 String aCatlmProduct ) throws CATLMException;

	private native boolean isFrameworkAuthorized0( String iContextId,
												  String iCatlmFramework,
												  int aFrameworkMode ) throws CATLMException;

	private native boolean isProductAuthorized0( String iContextId,
												 String aCatlmProduct ) throws CATLMException;

	private native void release0( String iContextId,
								  String iCatlmProduct ) throws CATLMException;

	private native void openContext0( String iContextId );

	private native void closeContext0( String iContextId );

	private native void terminate0();
}
