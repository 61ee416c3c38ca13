/*
 * Adapts the JCA Signature engine calls to one GostSignature per instance, fixed to the
 * GOST_3410_2001_3 parameter set. Callers init for signing with a GOST3410ECPrivateKey or for
 * verifying with a GOST3410ECPublicKey, then feed data through update, then call sign or verify.
 * Each engine method forwards to that same signer, so its state carries from init to the final
 * call. Getting and setting parameters always throws.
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
import java.security.SignatureException;

/**
 * Реализация алгоритма проверки и формирования электронной подписи CMS ГОСТ Р 34.10-2001
 */
public class GOST3410ECSignature extends Signature {
    private final GostSignature cmsSigner = new GostSignature(GOST3410ECSignatureParam.GOST_3410_2001_3);

    public GOST3410ECSignature() throws CryptoException {
        super("GOST R 34.10-2001");
    }

    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
        if (key == null || !(key instanceof GOST3410ECPrivateKey)) {
            throw new InvalidKeyException("Key is null or not instance of GOST3410ECPrivateKey");
        }
        GOST3410ECPrivateKey key1 = (GOST3410ECPrivateKey) key;
        // The signer receives the key object returned by getKey, not the GOST3410ECPrivateKey
        // itself, whereas verification below passes the public key wrapper directly.
        cmsSigner.initSign(key1.getKey());
    }

    protected void engineInitSign(PrivateKey key, SecureRandom random) throws InvalidKeyException {
        // The random source is ignored; signing goes through the one-argument init.
        engineInitSign(key);
    }

    public void engineInitVerify(PublicKey key) throws InvalidKeyException {
        if (key == null || !(key instanceof GOST3410ECPublicKey)) {
            throw new InvalidKeyException("Key is null or not instance of GOST3410ECPublicKey");
        }
        GOST3410ECPublicKey publicKey = (GOST3410ECPublicKey) key;
        cmsSigner.initVerify(publicKey);
    }

    public void engineUpdate(byte[] b, int offset, int length) {
        cmsSigner.update(b, offset, length);
    }

    public void engineUpdate(byte b) {
        // A single byte is wrapped in a one-element array so all data reaches the signer through
        // the same ranged update.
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

    protected byte[] engineSign() throws SignatureException {
        return cmsSigner.sign();
    }

    public boolean engineVerify(byte[] sign) throws SignatureException{
        if (sign == null) {
            throw new NullPointerException("sign");
        }
        // Length alone picks the check: more than 64 bytes is treated as a CMS signature. A
        // 64-byte input goes to verify, while a 70-byte input goes to cmsVerify.
        if (sign.length > 64) {
            return cmsSigner.cmsVerify(sign);
        }
        return cmsSigner.verify(sign);
    }

}
