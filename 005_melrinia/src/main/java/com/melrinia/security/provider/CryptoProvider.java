package com.melrinia.security.provider;

import java.util.Objects;

/**
 * Провайдер криптографии: набор механизмов, который выдаёт фабрика {@link AbstractCryptoFactory}.
 */
public abstract class CryptoProvider {

    private final String id;
    private final String name;

    protected CryptoProvider(String id, String name) {
        if (id == null)
            throw new NullPointerException("id");
        if (name == null)
            throw new NullPointerException("name");
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Providers are told apart by class and id.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        return Objects.equals(id, ((CryptoProvider) obj).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return name;
    }

    public abstract boolean isSupported(GostAlgorithm alg);

    public abstract AbstractCryptoFactory createCryptoCombine() throws FaultyCryptoException;
}
