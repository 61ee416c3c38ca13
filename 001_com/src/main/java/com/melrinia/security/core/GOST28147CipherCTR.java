package com.melrinia.security.core;

/** GOST 28147-89 in counter (gamma) mode, over 003's {@link SyncCounterCipher}. */
public final class GOST28147CipherCTR {
    private final SyncCounterCipher cipher;

    public GOST28147CipherCTR(GOST28147CipherParams params) {
        cipher = new SyncCounterCipher(params.toSBox());
    }

    /** The same call serves encryption and decryption. */
    public void init(GOST28147SecretKey key, byte[] iv) {
        cipher.initCipher(key.toKey(), iv);
    }

    public void crypt(byte[] in, int inOff, byte[] out, int outOff, int len) {
        cipher.processBytes(in, inOff, out, outOff, len);
    }
}
