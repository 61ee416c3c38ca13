package com.melrinia.security.gepard;

import com.melrinia.security.core.GostEngine;
import com.melrinia.security.core.ContentEncryptionInfo;
import com.melrinia.security.core.SBox;

/**
 * ГОСТ 28147-89 алгоритм с набором S-блоков, заданным в {@linkplain CipherParam}.
 */
final class GostCipher2 extends Cipher {

    /** Механизм шифрования с заданным набором S-блоков. */
    private GostEngine e;

    /**
     * Создание шифра на основе набора S-блоков из параметров.
     * 
     * @param params параметры шифра, содержащие набор S-блоков.
     */
    public GostCipher2(CipherParam params) {
        e = new GostEngine(SBox.fromRows(params.getSBox()));
    }

    /**
     * Установка режима и ключа алгоритма шифрования.
     */
    public void setKey(int cipMode, byte key[]) {
        // The mode and key are passed straight to the engine; each call reinitialises it.
        e.init(cipMode, new ContentEncryptionInfo(key));
    }

    /**
     * Инициализация шифрования.
     * 
     * @param cipMode режим шифрования
     * @param key ключ для шифрования
     * @param gostR не используется.
     */
    @Override
    public void init(int cipMode, byte[] key, byte[] gostR) {
        setKey(cipMode, key);
    }

    /**
     * Шифрование (расшифровка).
     * 
     * @param in входной массив (данные известны)
     * @param inOff смещение во входном массиве
     * @param out выходной массив (данные для заполнения)
     * @param outOff смещение в выходном массиве
     * @param length объём перерабатываемых байтов
     */
    @Override
    public void crypt(byte[]in, int inOff, byte[]out, int outOff, int length) {
        e.processBytes(in, inOff, out, outOff, length);
    }
}
