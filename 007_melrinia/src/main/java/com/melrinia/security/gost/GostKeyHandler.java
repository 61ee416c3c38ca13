/*
 * Abstract key holder that accepts entropy, returns its private and public keys, derives a public
 * key from a private one, and can be wiped.
 */
package com.melrinia.security.gost;

import com.melrinia.security.GostKeyBase;
import com.melrinia.security.PublicKey;

public abstract class GostKeyHandler {
	
	public abstract void setEntropy(byte[] entr);

	public abstract void wipe();
	
	public abstract GostKeyBase getPrivateKey();

	public abstract PublicKey getPublicKey();
	
	public abstract PublicKey derivePublicKey(GostKeyBase privKey);

}
