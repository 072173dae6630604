package com.lanvebex.catjsystem.catjsylm;

/**
 * A product known to the licence manager; the native initialization builds them.
 */
public class
CATLMProduct
{
	private final String name;

	CATLMProduct( String iName )
	{
		name = iName;
	}

	public String
	getName()
	{
		return name;
	}
}
