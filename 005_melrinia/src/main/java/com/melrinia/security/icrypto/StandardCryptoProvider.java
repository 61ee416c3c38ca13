/*
 * Defines the single "std" crypto provider that every engine in this package passes to its
 * superclass. INSTANCE is created when the class loads, and the private constructor prevents any
 * other instance. isSupported reports true for the thirteen algorithms listed. createCryptoCombine
 * returns a new StandardCryptoCombine each time.
 */
package com.melrinia.security.icrypto;

import com.melrinia.security.provider.AbstractCryptoFactory;
import com.melrinia.security.provider.CryptoProvider;
import com.melrinia.security.provider.GostAlgorithm;

/**
 * "Стандартная" реализация {@link CryptoProvider}.
 */
public class StandardCryptoProvider extends CryptoProvider {

    public static final String ID = "std";
    public static final String NAME = "\"iCrypto\"";
    static final StandardCryptoProvider INSTANCE = new StandardCryptoProvider();

    private StandardCryptoProvider() {
        super(ID, NAME);
    }

    public static StandardCryptoProvider getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean isSupported(GostAlgorithm algo) {
        // Any GostAlgorithm constant not listed falls out of the switch and yields false; a null
        // argument makes the enum switch throw NullPointerException.
        switch (algo) {
        case Digest1994:
        case Digest2012:
        case Mac:
        case RndGen:
        case CipherECB:
        case CipherOFB:
        case CipherCFB:
        case KeyGen1994:
        case KeyGen2001:
        case KeyGen2012:
        case Sign1994:
        case Sign2001:
        case Sign2012:
            return true;
        }
        return false;
    }

    @Override
    public AbstractCryptoFactory createCryptoCombine() {
        return new StandardCryptoCombine();
    }

}
