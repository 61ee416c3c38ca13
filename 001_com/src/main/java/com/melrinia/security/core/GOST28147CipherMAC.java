package com.melrinia.security.core;

/** The GOST 28147-89 MAC (imitovstavka, 4 bytes), over 003's {@link Gost28147Mac}. */
public final class GOST28147CipherMAC {
    private final Gost28147Mac mac;

    public GOST28147CipherMAC(GOST28147CipherParams params) {
        mac = new Gost28147Mac(params.toSBox());
    }

    public void init(GOST28147SecretKey key) {
        mac.init(key.toKey());
    }

    public void update(byte[] in, int off, int len) {
        mac.update(in, off, len);
    }

    /** The MAC of the data so far; the MAC then restarts. */
    public byte[] doFinal() {
        return mac.doFinal();
    }
}
