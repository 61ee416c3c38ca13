/*
 * Builds GOST key-pair generators and signature engines for a smart-card provider. Each factory
 * method first asks the provider whether its algorithm is supported and throws a CryptoException
 * naming it if not. The key-generator methods turn the curve parameters into a parameter-set id
 * string and pass it, with the provider, to MultiSoftGostKeyPairGenerator. The signing methods
 * choose the engine class by standard version and, for 2001, by provider type.
 */
package com.melrinia.security.scard;

import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.security.provider.AbstractCryptoFactory;
import com.melrinia.security.provider.CryptoException;
import com.melrinia.security.provider.GostAlgorithm;
import com.melrinia.security.provider.GostCurveParams;
import com.melrinia.security.provider.GostParameterSet;
import com.melrinia.security.provider.KeyPairCrypto;
import com.melrinia.security.provider.SignatureEngine;

public class SmartCardCryptoCombine
extends AbstractCryptoFactory {
    public SmartCardCryptoCombine(SmartCardCryptoProvider smartCardCryptoProvider) {
        super(smartCardCryptoProvider);
    }

    @Override
    protected KeyPairCrypto createKeyGenerator2001(GOST3410ECParams paramSet2001) throws CryptoException {
        if (!this.provider.isSupported(GostAlgorithm.KeyGen2001)) {
            throw new CryptoException(GostAlgorithm.KeyGen2001);
        }
        // The 2001 path derives the id through GostCurveParams and the 2012 path through
        // GostParameterSet; both end in the same generator class.
        String paramSetId = new GostCurveParams(paramSet2001).getParamSetId();
        return new MultiSoftGostKeyPairGenerator((SmartCardCryptoProvider)this.provider, paramSetId);
    }

    @Override
    protected KeyPairCrypto createKeyGenerator2012(GOST3410ECParams2012 paramSet2012) throws CryptoException {
        if (!this.provider.isSupported(GostAlgorithm.KeyGen2012)) {
            throw new CryptoException(GostAlgorithm.KeyGen2012);
        }
        String paramSetId = new GostParameterSet(paramSet2012).getParamSetId();
        return new MultiSoftGostKeyPairGenerator((SmartCardCryptoProvider)this.provider, paramSetId);
    }

    @Override
    protected SignatureEngine createSignEngine2001() throws CryptoException {
        if (!this.provider.isSupported(GostAlgorithm.Sign2001)) {
            throw new CryptoException(GostAlgorithm.Sign2001);
        }
        // A provider that is also a TrustScreen gets SoftSigner; any other provider gets
        // RemoteGostSigner.
        if (this.provider instanceof SmartCardCryptoProvider.TrustScreen) {
            return new SoftSigner((SmartCardCryptoProvider.TrustScreen)this.provider);
        }
        return new RemoteGostSigner((SmartCardCryptoProvider)this.provider);
    }

    @Override
    protected SignatureEngine createSignEngine2012() throws CryptoException {
        if (!this.provider.isSupported(GostAlgorithm.Sign2012)) {
            throw new CryptoException(GostAlgorithm.Sign2012);
        }
        return new SmartCardGostSignature((SmartCardCryptoProvider)this.provider);
    }
}
