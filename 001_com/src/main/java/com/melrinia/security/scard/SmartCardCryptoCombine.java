/*
 * Supplies smart-card key generators and signers to CryptoCombine. Each factory first asks the
 * provider whether the matching GOST algorithm is supported and throws CryptoException naming it
 * if not. Key generators get the parameter-set name read from the params wrapper. 2001 signing
 * uses SmartCardSignerSwapped for TrustScreen providers and SmartCardSignerBase otherwise, while
 * 2012 signing always uses SmartCardSignerFixed.
 */
package com.melrinia.security.scard;

import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.security.CryptoCombine;
import com.melrinia.security.GOST3410ECParamsWrapper;
import com.melrinia.security.GOST3410ECParamsWrapper2012;
import com.melrinia.security.KeyGen;
import com.melrinia.security.provider.GostAlgorithm;
import com.melrinia.security.Sign;
import com.melrinia.security.provider.CryptoException;

public class SmartCardCryptoCombine extends CryptoCombine {

    /**
     * Takes only a SmartCardCryptoProvider, the type that the factory casts below expect.
     */
    public SmartCardCryptoCombine(SmartCardCryptoProvider provider) {
        super(provider);
    }

    @Override
    protected KeyGen getKeyGenerator(GOST3410ECParams params) throws CryptoException {
        if (!provider.isSupported(GostAlgorithm.KeyGen2001)) {
            throw new CryptoException(GostAlgorithm.KeyGen2001);
        }
        final String oid = new GOST3410ECParamsWrapper(params).getName();
        return new SmartCardKeyGenerator((SmartCardCryptoProvider) provider, oid);
    }

    @Override
    protected KeyGen getKeyGenerator(GOST3410ECParams2012 params) throws CryptoException {
        if (!provider.isSupported(GostAlgorithm.KeyGen2012))
            throw new CryptoException(GostAlgorithm.KeyGen2012);
        final String oid = new GOST3410ECParamsWrapper2012(params).getName();
        return new SmartCardKeyGenerator((SmartCardCryptoProvider) provider, oid);
    }

    @Override
    protected Sign getECSignEngine() throws CryptoException {
        if (!provider.isSupported(GostAlgorithm.Sign2001)) {
            throw new CryptoException(GostAlgorithm.Sign2001);
        }
        if (provider instanceof SmartCardCryptoProvider.TrustScreen) {
            return new SmartCardSignerSwapped((SmartCardCryptoProvider.TrustScreen) provider);
        } else {
            return new SmartCardSignerBase((SmartCardCryptoProvider) provider);
        }
    }

    @Override
    protected Sign getECSignEngine2012() throws CryptoException {
        if (!provider.isSupported(GostAlgorithm.Sign2012)) {
            throw new CryptoException(GostAlgorithm.Sign2012);
        }
        return new SmartCardSignerFixed((SmartCardCryptoProvider) provider);
    }
}
