/*
 * Keeps cryptographic contexts, each holding public RSA parameters, a private key, or both, in a
 * process-wide table under a name and an optional version. Contexts come only from the static
 * factories or from deriveWithKey, which also records the new context as a child of the context it
 * was derived from. The random generator is fetched from CryptoFactory on first use and kept for
 * the life of the context.
 */
package com.melrinia.util;

import com.melrinia.security.gepard.CryptoFactory;
import com.melrinia.security.gepard.RndGen;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Криптографический контекст
 */
public final class CryptoContext {
    /**
     * Static, so shared by every thread. Hashtable synchronizes each call and rejects null values,
     * so a put with a null context throws NullPointerException.
     */
    private static Hashtable registry = new Hashtable();
    private RndGen rndGenerator;
    private RsaPublicKey parameters;
    protected PrivateKeyHolder key;
    private Vector children;

    private CryptoContext() {
	super();
    }
    public static CryptoContext get(String existingKey_, int v_) {
	return (CryptoContext) registry.get(registryKey(existingKey_, v_));
    }
    public static void put(String n_, int v_, CryptoContext cc_) {
	registry.put(registryKey(n_, v_), cc_);
    }
    /**
     * Version -1 means no version: ("main", -1) gives "main", and ("main", 2) gives "main:2".
     */
    private static String registryKey(String n_, int v_) {
	StringBuffer buf = new StringBuffer();
	buf.append(n_);
	if (v_ != -1) {
	    buf.append(":").append(v_);
	}
	return buf.toString();
    }
    public static CryptoContext createFromParameters(RsaPublicKey key_) {
	CryptoContext cc = new CryptoContext();
	cc.setParameters(key_);
	return cc;
    }
    public static CryptoContext createFromKey(PrivateKeyHolder key_) {
	CryptoContext cc = new CryptoContext();
	cc.setKey(key_);
	return cc;
    }
    public CryptoContext deriveWithKey(PrivateKeyHolder key_) {
	if (key_ == null) throw new IllegalArgumentException("null key");
	CryptoContext cc = new CryptoContext();
	cc.setKey(key_);
	addChild(cc);
	return cc;
    }
    public void addChild(CryptoContext child) {
	if (children == null) {
	    children = new Vector(1);
	}
	children.addElement(child);
    }
    Enumeration children() {
	// Returns null, not an empty enumeration, when no child has ever been added.
	return (children != null) ? children.elements() : (Enumeration)null;
    }
    RndGen rndGenerator() {
	if (rndGenerator == null) {
	    rndGenerator = CryptoFactory.getInstance().getRndGenerator();
	}
	return rndGenerator;
    }
    public void setParameters(RsaPublicKey key_) {
	if (key_ == null) throw new IllegalArgumentException("null key");
	parameters = key_;
    }
    public RsaPublicKey getParameters() {
	return parameters;
    }
    void setKey(PrivateKeyHolder key_) {
	if (key_ == null) throw new IllegalArgumentException("null key");
	key = key_;
    }
    PrivateKeyHolder getKey() {
	return key;
    }
}
