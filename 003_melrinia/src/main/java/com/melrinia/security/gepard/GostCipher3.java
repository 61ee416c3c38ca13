package com.melrinia.security.gepard;

import com.melrinia.security.core.ContentEncryptionInfo;
import com.melrinia.security.core.Gost28147Cipher;
import com.melrinia.security.core.SBox;

/**
 * ГОСТ 28147-89 в режиме гаммирования с обратной связью (CFB) с набором S-блоков,
 * заданным в {@linkplain CipherParam}.
 */
final class GostCipher3 extends Cipher {

    private final Gost28147Cipher core;

    public GostCipher3(CipherParam param) {
        core = new Gost28147Cipher(SBox.fromRows(param.getSBox()));
    }

    /**
     * Инициализация: режим (0 - зашифрование, 1 - расшифрование), ключ и синхропосылка (8 байт).
     */
    @Override
    public void init(int mode, byte[] key, byte[] iv) {
        core.init(mode, new ContentEncryptionInfo(key), iv);
    }

    @Override
    public void crypt(byte[] in, int inOff, byte[] out, int outOff, int len) {
        core.process(in, inOff, out, outOff, len);
    }
}
