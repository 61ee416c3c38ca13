package com.melrinia.net.gsl;

import com.melrinia.security.provider.CryptoFactory;
import com.melrinia.security.provider.SecureRandomBase;
import com.melrinia.security.rsa.RSAPrivate;
import com.melrinia.security.rsa.RSAPublic;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
* Class represents GSLSocket context. GSLContext is a container for GSL
* encryption parameters (RSA public or private key and random number
* generator). <br><br>
* 
* GSL protocol supports several spare keys which use series of alternative
* private keys for server authentication. To create a context with spare
* keys role first a context to be used as main is created using appropriate
* constructor. Then spare key  is added creating a new child context.
* This child context can contain another spare context and so on.
*/
public class GSLContext
{
	protected RSAPrivate privateKey;
	private RSAPublic publicKey;

	/**
	 * Created only when the first spare context is added, so it is null when there are none.
	 */
	private Vector spareContexts;

	private SecureRandomBase random;
	
	private GSLContext()
	{
	}
	
	/**
	* Factory method. Creates client GSLContext object.
	* @param publicKey RSA public key used for encrypting symmetric key.
	*/
	public static GSLContext createContext(RSAPublic publicKey)
	{
		GSLContext ctx = new GSLContext();
		ctx.setPublicKey(publicKey);
		
		return ctx;
	}
	
	/**
	* Factory method. Creates server GSLContext object.
	* @param serverKey RSA keys used for receiving GSL connections.
	*/
	public static GSLContext createContext(RSAPrivate serverKey)
	{
		GSLContext ctx = new GSLContext();
		ctx.setPrivateKey(serverKey);
		
		return ctx;
	}
	
	/**
	* Creates and adds server context with alternative RSA keys. When server
	* receives an incoming client connection it searches across all container
	* objects in the order of their addition to the current context. If none
	* of them contain proper key for that connection GSL error will occur.
	* 
	* Alternative keys mainly are used for key hosting.
	* 
	* @param serverKey Alternative RSA keys.
	*/
	public GSLContext addSpareContext(RSAPrivate serverKey)
	{
		// A null key is rejected here before a child is built; setPrivateKey would reject it too.
		if (serverKey == null)
			throw new IllegalArgumentException("null key");

		GSLContext ctx=new GSLContext();
		ctx.setPrivateKey(serverKey);
		
		addSpareContext(ctx);
		
		return ctx;
	}
	
	/**
	* Adds specified context as spare server context. When server receives
	* an incoming client connection it searches across all container objects
	* before in the order of their addition to the current context.
	* 
	* @param ctx server context hosting alternative RSA keys.
	*/
	public void addSpareContext(GSLContext ctx)
	{
		// The Vector starts at capacity 1 because most contexts have at most one spare. Insertion
		// order is the search order.
		if (spareContexts == null)
		{
			spareContexts = new Vector(1);
		}

		spareContexts.addElement(ctx);
	}

	/**
	* Returns enumeration of interconnected GSLContext objects. 
	* @see #addSpareContext(com.melrinia.net.gsl.GSLContext) 
	*/
	Enumeration getSpareContexts()
	{
		// Returns null, not an empty enumeration, when no spare was ever added, so callers must
		// check for null.
		if (spareContexts != null)
			return spareContexts.elements();
		
		return null;
	}

	/**
	* Returns appropriate CSP random bit generator.
	*/
	SecureRandomBase getRandomGenerator() 
	{
		return getServerRandomGenerator();
	}
	
	/**
	* Returns fallback random generator, created on first use.
	*/
	SecureRandomBase getServerRandomGenerator() 
	{
		// The generator is built once per context and reused. The 32 bytes drawn on creation are
		// thrown away.
		if (random == null)
		{
			random = CryptoFactory.getFallbackInstance().getRndGenerator();
			random.nextBytes(new byte[32]);
		}

		return random;
	}
	
	void setPrivateKey(RSAPrivate key) 
	{
		// Every factory and setter rejects null keys, so a set key is never null.
		if (key == null)
			throw new IllegalArgumentException("null key");

		this.privateKey = key;
	}
	
	RSAPrivate getPrivateKey() 
	{
		return privateKey;
	}
	
	public void setPublicKey(RSAPublic key) 
	{
		if (key == null)
			throw new IllegalArgumentException("null key");

		this.publicKey = key;
	}
	
	public RSAPublic getPublicKey() 
	{
		return publicKey;
	}

	/**
	* Stored contexts, keyed by host and port.
	*/
	private static Hashtable ctxStore = new Hashtable();
	
	/**
	* Returns context stored for the given host and port, or null.
	*/
	public static GSLContext getContext(String host,int port)
	{
		// Returns null when nothing is stored for the key.
		return (GSLContext)ctxStore.get(createKey(host,port));
	}

	/**
	* Stores context for the given host and port.
	*/
	public static void putContext(String host,int port,GSLContext context)
	{
		ctxStore.put(createKey(host,port),context);
	}

	/**
	 * Port -1 drops the port suffix. For example, ("h",443) gives "h:443" and ("h",-1) gives "h",
	 * so the two are separate entries.
	 */
	private static String createKey(String host,int port)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(host);
		if (port != -1)
			sb.append(":").append(port);

		return sb.toString();
	}
}
