package com.melrinia.ui;

/**
 *  Хранит размер переменной/массива байт.
 */

public final class ByteSize
{
    /**
     * Instances exist only as the constants below, so they can be compared by identity.
     */
    private final int value;

    /**
     * Размер в 32 байта.
     */
    public static final ByteSize BYTES_32 = new ByteSize(32);

    /**
     * Размер в 64 байта.
     */
    public static final ByteSize BYTES_64 = new ByteSize(64);

    private ByteSize(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
