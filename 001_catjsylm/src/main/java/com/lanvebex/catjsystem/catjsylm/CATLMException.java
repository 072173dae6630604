package com.lanvebex.catjsystem.catjsylm;

/**
 * Raised by <code>CATLM</code> and its native side when a licence operation fails.
 */
public class
CATLMException extends Exception
{
	public
	CATLMException( String iMessage )
	{
		super( iMessage );
	}
}
