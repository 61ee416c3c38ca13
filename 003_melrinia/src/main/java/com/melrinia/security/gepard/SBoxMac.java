package com.melrinia.security.gepard;

import com.melrinia.security.core.ContentEncryptionInfo;

/**
 * Класс для вычисления имитовставки.
 * <p>
 * Поэтапно носит в себе вычисление значения контрольной суммы (имитовставки).
 * </p>
 */
class SBoxMac
        extends Mac
{
    private com.melrinia.security.core.Gost28147Mac engine;

    /**
     * Constructs the Mac with given cipher parameters
     *
     * @param param шифровальный параметры (SBOX)
     */
    public SBoxMac(CipherParam param)
    {
        // The MAC engine is built once from the S-box; a key is needed before updating.
        engine = new com.melrinia.security.core.Gost28147Mac(com.melrinia.security.core.SBox.fromRows(param.getSBox()));
    }

    /**
     * Инициализация массивом ключа; синхропосылка не используется.
     *
     * @param keyValue массив ключа
     * @param iv массив синхропосылки
     */
    @Override
    public void init(byte[] keyValue, byte[] iv)
    {
        // The iv argument is ignored; only the key initializes the MAC.
        engine.init(new com.melrinia.security.core.ContentEncryptionInfo(keyValue));
    }

    /**
     * Добавление блока данных для вычисления имитовставки.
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
     * Завершение вычисления суммы.
     *
     * @return сумма
     */
    @Override
    public byte[] doFinal()
    {
        // The result length is set by the core MAC engine.
        return engine.doFinal();
    }
}
