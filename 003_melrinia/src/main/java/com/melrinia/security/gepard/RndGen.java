package com.melrinia.security.gepard;

/**
 * Random generator handed out by {@link CryptoFactory#getRndGenerator()}: each factory returns
 * its own kind (the pure-Java one is {@link SecureRandomGenerator}).
 */
public abstract class RndGen
{
    /**
     * Mixes more seed material into the generator.
     */
    public abstract void setSeed(byte[] seed);

    /**
     * Fills the array with random bytes.
     */
    public abstract void nextBytes(byte[] bytes);
}
