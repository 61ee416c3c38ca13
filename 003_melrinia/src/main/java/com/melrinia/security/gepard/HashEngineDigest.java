package com.melrinia.security.gepard;

/**
 * The digest to hash data using internal HashEngine.
 */
final class HashEngineDigest
        extends Digest
{
    /**
     * The Gost hash engine.
     */
    private final com.melrinia.security.core.HashEngine engine;

    public HashEngineDigest()
    {
        this(CipherParam.getDefault());
    }

    /**
     * Constructs the digest with the given digest parameters specification.
     *
     * @param params the params spec
     */
    public HashEngineDigest(DigestParamsSpec params)
    {
        // Anything other than CipherParam, including null, falls back to the default parameters.
        digestParams = params instanceof CipherParam ? (CipherParam)params : CipherParam.getDefault();
        engine = new com.melrinia.security.core.HashEngine(com.melrinia.security.core.SBox.fromRows(digestParams.getSBox()));
        byte[] hash;
        hash = new byte[DIGEST_LENGTH];
        // Starts from an all-zero 32-byte value so update works without init.
        engine.init(hash);
    }

    /**
     * Инициализация.
     *
     * @param iv синхропосылка, если состояние отличается от начального
     * @see com.melrinia.security.gepard.Digest#init
     */
    @Override
    public void init(byte[] iv)
    {
        engine.init(iv);
    }

    /**
     * Добавление блока данных для хеширования.
     *
     * @param input   вход данных
     * @param inOff   смещение во входном массиве
     * @param inLen   размер блока
     */
    @Override
    public void update(byte[] input, int inOff, int inLen)
    {
        engine.update(input, inOff, inLen);
    }

    /**
     * Завершение преобразования данных и вычисление контрольной суммы
     *
     * @return вычисленная контрольная сумма
     */
    @Override
    public byte[] doFinal()
    {
        byte[] hash;

        hash = engine.doFinal();

        // The byte order is reversed in place to match NativeHashDigest's output.
        Utils.swapByteOrder(hash, 0, hash, 0, hash.length, hash.length);
        return hash;
    }
}
