package com.lanvebex.catjsystem.catjsylm;

/**
 * A product granted in a context, counted by references: a new transaction holds one.
 */
public class
CATLMTransaction
{
	private final CATLMContext context;
	private final CATLMProduct product;
	private final CATLMLicenseListener listener;
	private int references = 1;

	CATLMTransaction( CATLMContext iCtx,
					  CATLMProduct iProduct,
					  CATLMLicenseListener iListener )
	{
		context = iCtx;
		product = iProduct;
		listener = iListener;
	}

	public CATLMContext
	getContext()
	{
		return context;
	}

	public CATLMProduct
	getProduct()
	{
		return product;
	}

	public CATLMLicenseListener
	getListener()
	{
		return listener;
	}

	synchronized void
	addRef()
	{
		references++;
	}

	/**
	 * @return how many references are left
	 */
	synchronized int
	release()
	{
		return --references;
	}

	@Override
	public String
	toString()
	{
		return product.getName() + '@' + context.getIdentifier();
	}
}
