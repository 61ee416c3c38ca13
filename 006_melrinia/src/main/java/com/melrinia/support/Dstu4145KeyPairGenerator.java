/*
 * Generates DSTU 4145-2002 key pairs through a key generator obtained from CryptoFactory. Each
 * setup path fills a 32-byte seed from a SecureRandom, picks sign parameters (the default spec or
 * one the caller supplies) and hands both to initGenerator. generateKeyPair then runs the
 * generator and wraps its public and private keys.
 */
package com.melrinia.support;

import com.melrinia.util.DSTU4145ParamSpec;

import com.melrinia.security.gepard.CryptoFactory;
import com.melrinia.security.gepard.DSTU4145ECSignParams;
import com.melrinia.security.gost.DSTU4145KeyGenerator;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public class Dstu4145KeyPairGenerator extends KeyPairGenerator {

    private DSTU4145KeyGenerator keyGenerator;

    public Dstu4145KeyPairGenerator() {
        super("DSTU 4145-2002");
        byte[] seed = new byte[32];
        new SecureRandom().nextBytes(seed);
        // Setting up in the constructor means generateKeyPair works even if initialize is never
        // called.
        initGenerator(DSTU4145ParamSpec.getDefault().getSignParams(), seed);
    }

    @Override
    public void initialize(int keysize, SecureRandom random) {
        byte[] seed = new byte[32];
        random.nextBytes(seed);
        initGenerator(DSTU4145ParamSpec.getDefault().getSignParams(), seed);
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        // A null spec gives IllegalArgumentException. Any other spec that is not a
        // DSTU4145ParamSpec gives InvalidAlgorithmParameterException.
        if (params == null) {
            throw new IllegalArgumentException("Algorithm param can't be null");
        } else if (!(params instanceof DSTU4145ParamSpec)) {
            throw new InvalidAlgorithmParameterException("Not instance of DSTU4145ECSignatureParam");
        }

        DSTU4145ParamSpec param = (DSTU4145ParamSpec)params;

        byte[] seed = new byte[32];
        random.nextBytes(seed);
        initGenerator(param.getSignParams(), seed);
    }

    private void initGenerator(DSTU4145ECSignParams params, byte[] seed) {
        // Each call replaces the generator, so the previous one and its seed are dropped.
        keyGenerator = CryptoFactory.getInstance().getKeyGenerator(params);
        keyGenerator.initialize(seed);
    }

    @Override
    public KeyPair generateKeyPair() {
        // generate runs before the keys are read, so each call returns the keys of a fresh run.
        keyGenerator.generate();
        return new KeyPair(new DSTU4145PublicKey(keyGenerator.getPublicKey()),
                new DSTU4145PrivateKey(keyGenerator.getPrivateKey()));
    }

}
