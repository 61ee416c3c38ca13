/*
 * Wraps a native PSE context handle from CryptoCom. The public constructors create the handle and
 * then either load it from the supplied master key, masks, KEK and optional rand, or generate new
 * contents. The getters read components back from the same handle, and finalize frees it.
 */
package com.melrinia.security.ccom;

public class CComKeyContainer {
    private long context;

    /**
     * PSE_CTX_read runs after all four setters.
     */
    public CComKeyContainer(byte[] masterKey, byte[] masks, byte[] kek, byte[] rand) {
        context = 0;
        this.context = CryptoCom.PSE_CTX_new();
        CryptoCom.PSE_CTX_set_mkey(context, masterKey);
        CryptoCom.PSE_CTX_set_masks(context, masks);
        CryptoCom.PSE_CTX_set_kek(context, kek);
        CryptoCom.PSE_CTX_set_rand(context, rand);
        CryptoCom.PSE_CTX_read(context);
    }

    /**
     * This is the same as the four-argument constructor, except that no rand value is set before
     * the read.
     */
    public CComKeyContainer(byte[] masterKey, byte[] masks, byte[] kek) {
        context = 0;
        this.context = CryptoCom.PSE_CTX_new();
        CryptoCom.PSE_CTX_set_mkey(context, masterKey);
        CryptoCom.PSE_CTX_set_masks(context, masks);
        CryptoCom.PSE_CTX_set_kek(context, kek);
        CryptoCom.PSE_CTX_read(context);
    }

    public CComKeyContainer() {
        context = 0;
        this.context = CryptoCom.PSE_CTX_new();
        CryptoCom.PSE_CTX_generate(context);
    }

    /**
     * Adopts an existing handle without creating a new one; finalize will free this handle too.
     */
    CComKeyContainer(long context) {
        this.context = context;
    }

    @Override
    protected void finalize() {
        CryptoCom.getInstance().PSE_CTX_free(context);
    }

    public byte[] getMasterKey() {
        return CryptoCom.PSE_CTX_get_mkey(context);
    }

    public byte[] getMasks() {
        return CryptoCom.PSE_CTX_get_masks(context);
    }

    public byte[] getKEK() {
        return CryptoCom.PSE_CTX_get_kek(context);
    }

    public byte[] getRand() {
        return CryptoCom.PSE_CTX_get_rand(context);
    }

    public long getContext() {
        return context;
    }
}
