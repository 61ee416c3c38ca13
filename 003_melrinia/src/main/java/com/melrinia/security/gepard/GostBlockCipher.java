package com.melrinia.security.gepard;

import com.melrinia.security.core.ContentEncryptionInfo;
import com.melrinia.security.core.GostEngine;
import com.melrinia.security.core.SBox;

/**
 * ГОСТ 28147-89 простая замена одного 64-битного блока, заданного двумя 32-битными словами
 * (младшее слово первым), с набором S-блоков из {@linkplain CipherParam}.
 */
final class GostBlockCipher {

    private final GostEngine engine;
    private final byte[] block = new byte[8];

    public GostBlockCipher(CipherParam param) {
        engine = new GostEngine(SBox.fromRows(param.getSBox()));
    }

    /**
     * Установка режима (0 - зашифрование, 1 - расшифрование) и ключа.
     */
    public void setKey(int mode, byte[] key) {
        engine.init(mode, new ContentEncryptionInfo(key));
    }

    /**
     * Преобразует блок in (два слова) в out; in и out могут совпадать.
     */
    public void encryptWords(int[] in, int[] out) {
        for (int i = 0; i < 8; i++) {
            block[i] = (byte) (in[i >> 2] >>> ((i & 3) << 3));
        }
        engine.processBytes(block, 0, block, 0, 8);
        for (int i = 0; i < 2; i++) {
            out[i] = block[i << 2] & 0xff | (block[(i << 2) + 1] & 0xff) << 8
                    | (block[(i << 2) + 2] & 0xff) << 16 | block[(i << 2) + 3] << 24;
        }
    }
}
