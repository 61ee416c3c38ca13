/*
 * Owns one native PSE context handle. The public constructors either load a context from a
 * supplied mkey, masks and kek, with an optional rand, or have the native side generate a new one.
 * The getters read those values back, and finalization frees the handle.
 */
package com.melrinia.security.gost;

public class PseContext {
    private long handle;

    {
        handle = 0;
    }

    public PseContext(byte[] mkey, byte[] masks, byte[] kek, byte[] rand) {
        handle = CryptoCom.PSE_CTX_new();
        CryptoCom.PSE_CTX_set_mkey(handle, mkey);
        CryptoCom.PSE_CTX_set_masks(handle, masks);
        CryptoCom.PSE_CTX_set_kek(handle, kek);
        CryptoCom.PSE_CTX_set_rand(handle, rand);

        // The read runs after all the setters, so it sees the supplied values.
        CryptoCom.PSE_CTX_read(handle);
    }

    public PseContext(byte[] mkey, byte[] masks, byte[] kek) {
        handle = CryptoCom.PSE_CTX_new();
        CryptoCom.PSE_CTX_set_mkey(handle, mkey);
        CryptoCom.PSE_CTX_set_masks(handle, masks);
        CryptoCom.PSE_CTX_set_kek(handle, kek);

        CryptoCom.PSE_CTX_read(handle);
    }

    public PseContext() {
        handle = CryptoCom.PSE_CTX_new();
        CryptoCom.PSE_CTX_generate(handle);
    }

    /**
     * Takes over a handle that was already created natively, as CryptoCom.initRNG does.
     */
    PseContext(long handle) {
        this.handle = handle;
    }

    @Override
    protected void finalize() {
        CryptoCom.PSE_CTX_free(handle);
    }

    public byte[] getMkey() {
        return CryptoCom.PSE_CTX_get_mkey(handle);
    }

    public byte[] getMasks() {
        return CryptoCom.PSE_CTX_get_masks(handle);
    }

    public byte[] getKek() {
        return CryptoCom.PSE_CTX_get_kek(handle);
    }

    public byte[] getRand() {
        return CryptoCom.PSE_CTX_get_rand(handle);
    }

    public long getHandle() {
        return handle;
    }
}
