/*
 * Adapts the JCA Signature engine calls to a GostSignature built from the TK_26_512_A set, for
 * GOST R 34.10-2012 keys. init accepts only GOST3410ECPrivateKey2012 for signing or
 * GOST3410ECPublicKey2012 for verifying. update, sign and verify then forward to that one signer
 * in that order. Getting and setting parameters always throws InvalidParameterException.
 */
package com.melrinia.security.gost.server;

import com.melrinia.security.provider.GostSignature;
import com.melrinia.security.provider.CryptoException;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;

public class GOST3410ECSignature2012 extends Signature {
    /**
     * The parameter set is read from the static field as each instance is created, so a later
     * change to TK_26_512_A affects only signers built after it.
     */
    private final GostSignature cmsSigner = new GostSignature(GOST3410ECSignatureParam2012.TK_26_512_A);

    public GOST3410ECSignature2012() throws CryptoException {
        super("GOST R 34.10-2012");
    }

    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
        if (key == null || !(key instanceof GOST3410ECPrivateKey2012)) {
            throw new InvalidKeyException("Key is null or not instance of GOST3410ECPrivateKey2012");
        }
        GOST3410ECPrivateKey2012 key1 = (GOST3410ECPrivateKey2012) key;
        cmsSigner.initSign(key1.getKey());
    }

    /**
     * The random source is not used; this defers to the one-argument init.
     */
    protected void engineInitSign(PrivateKey key, SecureRandom random) throws InvalidKeyException {
        engineInitSign(key);
    }

    public void engineInitVerify(PublicKey key) throws InvalidKeyException {
        if (key == null || !(key instanceof GOST3410ECPublicKey2012)) {
            throw new InvalidKeyException("Key is null or not instance of GOST3410ECPublicKey2012");
        }
        GOST3410ECPublicKey2012 publicKey = (GOST3410ECPublicKey2012) key;
        cmsSigner.initVerify(publicKey);
    }

    public void engineUpdate(byte[] b, int offset, int length) {
        cmsSigner.update(b, offset, length);
    }

    public void engineUpdate(byte b) {
        byte[] buffer = new byte[1];
        buffer[0] = b;
        engineUpdate(buffer, 0, 1);
    }

    /**
     * @deprecated This method deprecated and not supported
     */
    public Object engineGetParameter(String param) throws InvalidParameterException {
        throw new InvalidParameterException("This method deprecated and not supported");
    }

    /**
     * @deprecated This method deprecated and not supported
     */
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        throw new InvalidParameterException("This method deprecated and not supported");
    }

    protected byte[] engineSign() {
        return cmsSigner.sign();
    }

    public boolean engineVerify(byte[] sign) {
        if (sign == null) {
            throw new NullPointerException("sign");
        }
        // The cutoff here is 128 bytes: a 128-byte input goes to verify, while a longer one, such
        // as 150 bytes, is handed to cmsVerify.
        if (sign.length > 128) {
            return cmsSigner.cmsVerify(sign);
        }
        return cmsSigner.verify(sign);
    }
}
