/*
 * Factory that creates a new engine object of the matching class in this package on every call:
 * three cipher modes, MAC, both digests, three key generators, three signers and the random
 * generator. The cipher, MAC and 94 digest engines take GOST 28147 parameters. The key generators
 * take the parameter set of their standard year, and signers need none. All engines report
 * StandardCryptoProvider.INSTANCE as their provider.
 */
package com.melrinia.security.icrypto;

import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.security.core.GOST3410Params;
import com.melrinia.security.provider.CryptoEngine;
import com.melrinia.security.provider.DigestBase;
import com.melrinia.security.provider.GostCipher;
import com.melrinia.security.provider.KeyPairCrypto;
import com.melrinia.security.provider.SecureRandomBase;
import com.melrinia.security.provider.SignatureEngine;
import com.melrinia.security.provider.AbstractCryptoFactory;

/**
 * Реализация {@link AbstractCryptoFactory} для {@link StandardCryptoProvider}.
 */
public class StandardCryptoCombine extends AbstractCryptoFactory {

    public StandardCryptoCombine() {
        super(StandardCryptoProvider.INSTANCE);
    }

    @Override
    public GostCipher getCipherECB(GOST28147CipherParams semantic) {
        return new EcbCipherEngine(semantic);
    }

    @Override
    public GostCipher getCipherOFB(GOST28147CipherParams semantic) {
        return new OfbCipherEngine(semantic);
    }

    @Override
    public GostCipher getCipherCFB(GOST28147CipherParams semantic) {
        return new CfbCipherEngine(semantic);
    }

    @Override
    public CryptoEngine getMacEngine(GOST28147CipherParams semantic) {
        return new GostMacEngine(semantic);
    }

    @Override
    public DigestBase getDigestEngine(GOST28147CipherParams semantic) {
        return new Gost94DigestEngine(semantic);
    }

    /**
     * hashSize must be 32 or 64; any other value makes the Streebog2012DigestEngine constructor
     * throw IllegalArgumentException.
     */
    @Override
    public DigestBase getDigestEngine2012(int hashSize) {
        return new Streebog2012DigestEngine(hashSize);
    }

    /**
     * The key-generator and signer factories are protected overrides, not public methods of this
     * class.
     */
    @Override
    protected KeyPairCrypto createKeyGenerator1994(GOST3410Params ps) {
        return new Gost94KeyGenerator(ps);
    }

    @Override
    protected KeyPairCrypto createKeyGenerator2001(GOST3410ECParams ps) {
        return new Gost2001KeyGenerator(ps);
    }

    @Override
    protected KeyPairCrypto createKeyGenerator2012(GOST3410ECParams2012 ps) {
        return new Gost2012KeyGenerator(ps);
    }

    @Override
    protected SignatureEngine createSignEngine1994() {
        return new Gost94Signer();
    }

    @Override
    protected SignatureEngine createSignEngine2001() {
        return new Gost2001Signer();
    }

    @Override
    protected SignatureEngine createSignEngine2012() {
        return new Gost2012Signer();
    }

    @Override
    public SecureRandomBase getRndGenerator() {
        // Each call builds a new generator, and therefore a new SecurePRNG and SecureRandomSource.
        return new GostRandomGenerator();
    }

}
