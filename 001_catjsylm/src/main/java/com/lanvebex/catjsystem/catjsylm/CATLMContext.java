package com.lanvebex.catjsystem.catjsylm;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A licence context; its identifier, unique within the process, is what the native side gets.
 */
public class
CATLMContext
{
	private static final AtomicInteger lastIdentifier = new AtomicInteger();

	private final String identifier;

	CATLMContext()
	{
		identifier = "CTX" + lastIdentifier.incrementAndGet();
	}

	public String
	getIdentifier()
	{
		return identifier;
	}
}
