package com.melrinia.security.core;

/** GOST 28147-89 in simple replacement (ECB) mode, over 003's {@link GostEngine}. */
public final class GOST28147CipherECB {
    public static final int ENCRYPT_MODE = GostEngine.ENCRYPT;
    public static final int DECRYPT_MODE = GostEngine.DECRYPT;

    private final GostEngine engine;

    public GOST28147CipherECB(GOST28147CipherParams params) {
        engine = new GostEngine(params.toSBox());
    }

    public void init(int mode, GOST28147SecretKey key) {
        engine.init(mode, key.toKey());
    }

    /** len must be a multiple of 8. */
    public void crypt(byte[] in, int inOff, byte[] out, int outOff, int len) {
        engine.processBytes(in, inOff, out, outOff, len);
    }
}
