/*
 * Signer contract: a private or public key is set first, then an already computed hash is signed
 * or verified.
 */
package com.melrinia.security.gost;

import com.melrinia.security.GostKeyBase;
import com.melrinia.security.PublicKey;

public abstract class GostSignerBase {
    public abstract void setPrivateKey(GostKeyBase keyWrapper);

    public abstract byte[] sign(byte[] hash);

    public abstract void setPublicKey(PublicKey keyWrapper);

    public abstract boolean verify(byte[] hash, byte[] sign);
}
