/*
 * Keeps crypto contexts in a static table keyed by URL and version. Each context can hold a master
 * key spec, a raw key, child contexts derived from it and a random source that is created on first
 * use. The random source comes from the current CryptoFactory instance and is tried once. If that
 * trial throws, a fallback may switch the factory to the "std" instance for a moment to get a
 * generator.
 */
package com.melrinia.ui;

import com.melrinia.security.gost.CryptoFactory;
import com.melrinia.security.gost.RandomSource;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CryptoContext
{
	// repository for instances of crypto context
	private static Hashtable instances = new Hashtable();

	public static CryptoContext find(String url, int ver)
	{
		return (CryptoContext) instances.get(makeKey(url, ver));
	}

	public static void register(String url, int ver, CryptoContext ctx)
	{
		instances.put(makeKey(url, ver), ctx);
	}

	private static String makeKey(String url, int ver)
	{
		StringBuffer key = new StringBuffer();
		key.append(url);
		// Version -1 means no version: find("u", -1) looks up "u", while find("u", 2) looks up
		// "u:2", so register and find must use the same convention.
		if (ver != -1)
			key.append(":").append(ver);
		return key.toString();
	}

	// create new context
	public static CryptoContext create(RsaKeySpec secretKey)
	{
		CryptoContext ctx = new CryptoContext();
		ctx.setSecretKey(secretKey);
		return ctx;
	}

	// create new context holding the raw key
	public static CryptoContext createWithKey(RsaPrivateKey2 key)
	{
		CryptoContext ctx = new CryptoContext();
		ctx.setKey(key);
		return ctx;
	}

	// create a child context holding the given key
	public CryptoContext deriveChild(RsaPrivateKey2 docKey)
	{
		// Null is rejected before the child is created, so nothing is attached to this context.
		if (docKey == null)
			throw new IllegalArgumentException("null key");

		CryptoContext docCtx = new CryptoContext();
		docCtx.setKey(docKey);
		addChild(docCtx);

		return docCtx;
	}

	// derived contexts management
	private Vector children;

	public void addChild(CryptoContext child)
	{
		// The vector is created on the first add, so until then childEnumeration returns null
		// rather than an empty enumeration.
		if (children == null)
			children = new Vector(1);
		children.addElement(child);
	}

	private CryptoContext()
	{
	}

	Enumeration childEnumeration()
	{
	    // Callers must handle null when no child was ever added.
	    return children != null ? children.elements() : null;
	}

	// crypto engine related stuff
	private RandomSource rndGenerator;

	RandomSource getRandomGenerator()
	{
		if (rndGenerator == null)
		{
			rndGenerator = CryptoFactory.getInstance().getRndGenerator();

			try
			{
				// A 32-byte trial fill checks that the generator works; if it throws a
				// RuntimeException the field is cleared and fallbackRandomGenerator assigns it
				// again before it is returned.
				rndGenerator.fillRandom(new byte[32]);
			}
			catch (RuntimeException e)
			{
				rndGenerator = null;
				fallbackRandomGenerator();
			}
		}

		return rndGenerator;
	}

	RandomSource fallbackRandomGenerator()
	{
		if (rndGenerator == null)
		{
			String old = CryptoFactory.getInstance().getType();

			// For a type starting with "ccom" the generator is taken from the "std" instance, and
			// the previous instance is then selected again so the global choice is left as it was;
			// for any other type the current instance is simply asked again.
			if (old.startsWith("ccom"))
			{
				CryptoFactory.allowCrypto("std");
				CryptoFactory.useInstance("std");
				rndGenerator = CryptoFactory.getInstance().getRndGenerator();
				CryptoFactory.useInstance(old);
			}
			else
				rndGenerator = CryptoFactory.getInstance().getRndGenerator();
		}

		return rndGenerator;
	}

	// master key management
	private RsaKeySpec secretKey;

	public void setSecretKey(RsaKeySpec key)
	{
		if (key == null)
			throw new IllegalArgumentException("null key");

		this.secretKey = key;
	}

	public RsaKeySpec getSecretKey()
	{
		return this.secretKey;
	}

	// key management
	protected RsaPrivateKey2 key;

	void setKey(RsaPrivateKey2 key)
	{
		if (key == null)
			throw new IllegalArgumentException("null key");

		this.key = key;
	}

	RsaPrivateKey2 getKey()
	{
		return this.key;
	}
}
