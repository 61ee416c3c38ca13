/*
 * Adapts the library's SignatureEngine to the JCA Signature API for GOST R 34.10-94. Bytes passed
 * to update go only into a GOSTMessageDigest. Sign or verify then hashes what was gathered and
 * hands that hash, not the raw data, to the engine. The engine is fetched once in the constructor
 * for the CryptoPro-A parameter set, so the parameter set is fixed for the life of each instance.
 * Callers must init for signing or verifying, feed all data, then call sign or verify.
 */
package com.melrinia.security.gost.server;

import com.melrinia.security.OIDS;
import com.melrinia.security.provider.CryptoFactory;
import com.melrinia.security.provider.SignatureEngine;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;

/** GOST signature implementation.
 * Uses the id-GostR3410-94-CryptoPro-A-ParamSet parameters and
 * the GOST R 34.11-94 message digest.
 */
public class GOSTSignature extends Signature {

    private SignatureEngine signEngine;
    private GOSTMessageDigest digest;

    public GOSTSignature() {
        super("GOST");
        CryptoFactory.getInstance();
        digest = new GOSTMessageDigest();

        // The engine is bound here to one named parameter set, and nothing later in this class
        // changes it.
        signEngine = CryptoFactory.getFaultlessInstance().getSignEngine
                (OIDS.getParamsByName(OIDS.GOST3410_1994_CRYPTOPRO_A));
    }

    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
    	// Only a GOSTPrivateKey passes this check; null or any other PrivateKey type is rejected
    	// before the cast below, so that cast cannot fail.
    	if (privateKey == null || !(privateKey instanceof GOSTPrivateKey))
    		throw new InvalidKeyException("Key is null or not instance of GOST3410ECPrivateKey");

        GOSTPrivateKey gostPrivKey = (GOSTPrivateKey) privateKey;
        signEngine.initSign(gostPrivKey.getKey());
    }

    protected void engineInitSign(PrivateKey privateKey, SecureRandom random)
    	throws InvalidKeyException {
    	// The SecureRandom argument is not passed on, so this form behaves exactly like the
    	// one-argument init.
    	engineInitSign(privateKey);
    }

    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
    	if (publicKey == null || !(publicKey instanceof GOSTPublicKey))
    		throw new InvalidKeyException("Key is null or not instance of GOSTPublicKey");

        GOSTPublicKey gostPubKey = (GOSTPublicKey) publicKey;
        signEngine.initVerify(gostPubKey);
    }

    protected void engineUpdate(byte[] b, int off, int len) {
        digest.update(b, off, len);
    }

    protected void engineUpdate(byte b) {
        // A single byte is wrapped in a one-element array so both update paths reach the digest
        // the same way.
        byte[] t = new byte[1];
        t[0] = b;
        engineUpdate(t, 0, 1);
    }

    public Object engineGetParameter(String param) throws InvalidParameterException {
        throw new InvalidParameterException("This method deprecated and not supported");
    }

    protected void engineSetParameter(String param, Object value)
    	throws InvalidParameterException {
        throw new InvalidParameterException("This method deprecated and not supported");
    }

    protected byte[] engineSign() {
        // The hash is taken over the bytes gathered through update, so all data must be supplied
        // before this call.
        return signEngine.sign(digest.digest());
    }

    protected boolean engineVerify(byte[] sigBytes) {
        return signEngine.verify(digest.digest(), sigBytes);
    }
    
}
