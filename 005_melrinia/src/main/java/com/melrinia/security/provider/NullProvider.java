/*
 * Placeholder provider that reports every algorithm as unsupported and fails whenever a crypto
 * factory is requested; its private constructor leaves INSTANCE as the way to obtain it.
 */
package com.melrinia.security.provider;

public class NullProvider
    extends CryptoProvider
{

    public static CryptoProvider INSTANCE = new NullProvider();

    private NullProvider() {
        super("null", "Null");
    }

    @Override
    public boolean isSupported(GostAlgorithm alg) {
        return false;
    }

    /**
     * Создать вырожденное устройство.
     */
    @Override
    public AbstractCryptoFactory createCryptoCombine()
        throws FaultyCryptoException
    {
        throw new FaultyCryptoException(this, "provider has no cryptocombine");
    }
}
