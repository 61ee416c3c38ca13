package com.melrinia.security.gepard;

/**
 * Интерфейс для взаимодействия с объектом, использующим функцию хеширования
 * ГОСТ28147-89.
 */
public abstract class Digest
{
    /**
     * Default digest length.
     */
    public static final int DIGEST_LENGTH = 32;

    /**
     * Параметры для функции хеширования.
     */
    protected CipherParam digestParams;

    /**
     * Возвращает параметры, используемые в алгоритме.
     *
     * @return параметры
     */
    public CipherParam getDigestParams()
    {
        // Set by subclasses; may be null for implementations that never assign it.
        return digestParams;
    }

    /**
     * Устанавливает IV для функции хеширования.
     *
     * @param iv IV
     */
    public abstract void init(byte[] iv);

    /**
     * Добавление блока данных для хеширования.
     *
     * @param data вход данных
     */
    public void update(byte data)
    {
        // Single-byte update allocates a one-element array on every call, so prefer the array
        // overloads for bulk data.
        update(new byte[]{data}, 0, 1);
    }

    /**
     * Добавление блока данных для хеширования.
     *
     * @param data вход данных
     */
    public void update(byte[] data)
    {
        // A null data throws NullPointerException; an empty array passes length 0.
        update(data, 0, data.length);
    }

    /**
     * Добавление блока данных для хеширования.
     *
     * @param input   вход данных
     * @param inOff   смещение во входном массиве
     * @param inLen   размер блока
     */
    public abstract void update(byte[] input, int inOff, int inLen);

    /**
     * Завершение преобразования данных и вычисление контрольной суммы.
     *
     * @return вычисленная контрольная сумма
     */
    public abstract byte[] doFinal();

}
