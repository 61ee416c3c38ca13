package com.melrinia.security.core;

/** GOST R 34.11-94 over a GOST 28147-89 S-box, held as 003's {@link HashEngine}. */
public final class GOST3411Digest {
    private final HashEngine engine;

    public GOST3411Digest(GOST28147CipherParams params) {
        engine = new HashEngine(params.toSBox());
    }

    /** Restarts the digest from a 32-byte start vector. */
    public void init(byte[] startHash) {
        engine.init(startHash);
    }

    public void reset() {
        engine.reset();
    }

    public void update(byte[] data, int offset, int length) {
        engine.update(data, offset, length);
    }

    public byte[] doFinal() {
        return engine.doFinal();
    }

    public int getDigestSize() {
        return engine.getDigestSize();
    }
}
