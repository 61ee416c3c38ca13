package com.melrinia.security.gepard;

import com.melrinia.security.core.ContentEncryptionInfo;

/**
 * Клиентская часть класса, реализующая алгоритм ГОСТ28147-89.
 */
final class GostCipherEngine extends Cipher
{
    /**
     * Синхронный шифровщик.
     */
    private com.melrinia.security.core.SyncCounterCipher core;

    /**
     * This implementation uses given sBox as a sBox for encryption
     *
     * @param param шифровальные параметры
     */
    public GostCipherEngine(CipherParam param)
    {
        // The S-box rows are converted once; key and IV are supplied later through init.
        com.melrinia.security.core.SBox sBox = com.melrinia.security.core.SBox.fromRows(param.getSBox());
        core = new com.melrinia.security.core.SyncCounterCipher(sBox);
    }

    /**
     * Инициализация массивом ключа и синхропосылки.
     *
     * @param keyValue массив ключа
     * @param ivValue массив синхропосылки
     */
    public void initKey(byte[] keyValue, byte[] ivValue)
    {
        com.melrinia.security.core.ContentEncryptionInfo key = new com.melrinia.security.core.ContentEncryptionInfo(keyValue);
        // Calling initKey again rekeys the same core and restarts the counter stream from the new
        // IV.
        core.initCipher(key, ivValue);
    }

    /**
     * Инициализация массивом ключа и синхропосылки.
     *
     * @param type режим (не используется)
     * @param keyValue массив ключа
     * @param ivValue массив синхропосылки
     */
    @Override
    public void init(int type, byte[] keyValue, byte[] ivValue)
    {
        // The mode argument is ignored: counter mode encrypts and decrypts with the same
        // operation.
        initKey(keyValue, ivValue);
    }

    /**
     * Шифрование/дешифрование массива.
     *
     * @param input массив для шифрования/дешифрования
     * @param inOff сдвиг от начального байта input
     * @param output массив для выходного объекта
     * @param outOff сдвиг от начального байта сообщения output
     * @param inLen длина сообщения
     */
    @Override
    public void crypt(byte[] input, int inOff, byte[] output, int outOff, int inLen)
    {
        // Output may not exceed inLen bytes past outOff; the same call both encrypts and decrypts.
        core.processBytes(input, inOff, output, outOff, inLen);
    }
}
