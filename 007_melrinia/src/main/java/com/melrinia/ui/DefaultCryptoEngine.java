package com.melrinia.ui;

public class DefaultCryptoEngine extends BaseCryptoEngine
{
	public DefaultCryptoEngine()
	{
		// The base engine is given an output stream that discards whatever is written to it.
		super(new DiscardOutputStream());
	}
}
