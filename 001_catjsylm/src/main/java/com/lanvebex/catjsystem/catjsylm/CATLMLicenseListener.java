package com.lanvebex.catjsystem.catjsylm;

/**
 * Told when a licence check fails for a transaction.
 */
public interface
CATLMLicenseListener
{
	void checkFailed( CATLMLicenseEvent iEvent );
}
