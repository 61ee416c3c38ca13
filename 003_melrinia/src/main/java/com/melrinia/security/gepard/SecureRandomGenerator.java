package com.melrinia.security.gepard;

import com.melrinia.security.core.SeededRandomGenerator;
import com.melrinia.security.core.SecureRng;

/**
 * Generator of the secure random.
 */
class SecureRandomGenerator extends RndGen
{
    /**
     * Количество байт начального seed
     */
    private static int seedLength = 40;

    private final SeededRandomGenerator generator;

    public SecureRandomGenerator()
    {
        // Генерируем seed и создаём из него генератор
        byte[] seed = new byte[seedLength];
        // The 40-byte seed comes from SecureRng once per instance.
        new SecureRng().fillBytes(seed);
        generator = new SeededRandomGenerator(seed);
    }

    @Override
    public void setSeed(byte[] newSeed)
    {
        // Reseeding passes through to the underlying generator.
        generator.reseed(newSeed);
    }

    @Override
    public void nextBytes(byte[] bytes)
    {
        generator.nextBytes(bytes);
    }
}
