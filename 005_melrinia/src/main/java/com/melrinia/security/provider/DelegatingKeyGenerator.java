/*
 * Wraps another key-pair generator and forwards initialization, generation and both stored keys to
 * it, so those results come from the delegate's state. Deriving a public key from a given private
 * key ignores the delegate instead: it picks a crypto factory by the key's concrete class, asks
 * that factory for a key generator built for the key's parameters, and lets that generator compute
 * the public key.
 */
package com.melrinia.security.provider;

import com.melrinia.security.EncodedKeyView;
import com.melrinia.security.GostAlgParams;
import com.melrinia.security.PublicKey;
import com.melrinia.security.ccom.CComGOST3410PrivateKey;
import com.melrinia.security.scard.MultiSoftGOST3410ECPrivateKey;
import com.melrinia.security.scard.SmartCardCryptoProvider;

final class DelegatingKeyGenerator
        extends KeyPairCrypto {

    private final KeyPairCrypto delegate;

    DelegatingKeyGenerator(KeyPairCrypto delegate) {
        // The base object gets the delegate's provider, so wrapper and delegate report the same
        // one.
        super(delegate.provider);
        this.delegate = delegate;
    }

    @Override
    public final void init(byte[] seed) {
        delegate.init(seed);
    }

    @Override
    public final void generate() {
        delegate.generate();
    }

    @Override
    public final EncodedKeyView getPrivate() {
        return delegate.getPrivate();
    }

    @Override
    public final PublicKey getPublic() {
        return delegate.getPublic();
    }

    /**
     * Вернуть открытый ключ, соответствующий параметру.
     */
    @Override
    public final PublicKey getPublic(EncodedKeyView privateKey) {

        CryptoFactory provider = CryptoFactory.getInstance();
        GostAlgParams algParams = privateKey.getAlgParams();
        // The key generation algorithm id is derived from the key's parameters and used to search
        // the providers below.
        GostAlgorithm algId = CryptoFactory.keyGenIdFor(algParams);

        try {
            AbstractCryptoFactory cryptoFactory;
            // Keys of this class are looked up only among the three listed provider types.
            if (privateKey instanceof CComGOST3410PrivateKey)
                cryptoFactory = provider.findProvider(algId,
                    CryptoProviderType.CRYPTO_COM,
                    CryptoProviderType.CRYPTO_COM33,
                    CryptoProviderType.CRYPTO_COM34);

            else if (privateKey instanceof MultiSoftGOST3410ECPrivateKey) {
                MultiSoftGOST3410ECPrivateKey msPrivateKey =
                        (MultiSoftGOST3410ECPrivateKey) privateKey;

                // The factory comes from the smart-card provider bound to the key's store URL;
                // algId is not used on this branch.
                SmartCardCryptoProvider ms = SmartCardCryptoProvider
                        .getInstance(msPrivateKey.getKsURL());


                cryptoFactory = ms.createCryptoCombine();

            } else
                cryptoFactory = provider.findProvider(algId,
                        CryptoProviderType.STANDARD);

            return cryptoFactory
                    .getKeyGenerator(algParams)
                    .getPublic(privateKey);

        } catch (CryptoException e) {
            // Both checked failures are rethrown unchecked because the overriding method declares
            // no exceptions.
            throw new RuntimeException(e);

        } catch (FaultyCryptoException e) {
            throw new RuntimeException(e);
        }


    }
}
