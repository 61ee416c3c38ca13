package com.melrinia.security.core;

/** GOST 28147-89 in cipher feedback (CFB) mode, over 003's {@link Gost28147Cipher}. */
public final class GOST28147CipherCFB {
    public static final int ENCRYPT_MODE = Gost28147Cipher.ENCRYPT_MODE;
    public static final int DECRYPT_MODE = Gost28147Cipher.DECRYPT_MODE;

    private final Gost28147Cipher cipher;

    public GOST28147CipherCFB(GOST28147CipherParams params) {
        cipher = new Gost28147Cipher(params.toSBox());
    }

    public void init(int mode, GOST28147SecretKey key, byte[] iv) {
        cipher.init(mode, key.toKey(), iv);
    }

    public void crypt(byte[] in, int inOff, byte[] out, int outOff, int len) {
        cipher.process(in, inOff, out, outOff, len);
    }
}
