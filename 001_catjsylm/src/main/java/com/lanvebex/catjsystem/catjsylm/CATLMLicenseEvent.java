package com.lanvebex.catjsystem.catjsylm;

/**
 * The failed check of a transaction, as handed to the licence listeners.
 */
public class
CATLMLicenseEvent
{
	private final CATLMTransaction transaction;

	CATLMLicenseEvent( CATLMTransaction iTransaction )
	{
		transaction = iTransaction;
	}

	public CATLMTransaction
	getTransaction()
	{
		return transaction;
	}
}
