/*
 * Owns a native key-storage context for its whole lifetime: it is allocated on construction and
 * freed on finalization, and getHandle exposes it to other code. readContainer and
 * applyCredentials both set the path, set the password when one is given, and then check status.
 * Only readContainer also reads the container before that check.
 */
package com.melrinia.security.gost;

public class GostKeyStore {
    private long ctx = 0L;

    public GostKeyStore() {
        this.ctx = CryptoCom.PSE_CTX_new();
    }

    @Override
    protected void finalize() {
        CryptoCom.PSE_CTX_free(this.ctx);
    }

    public void generate() {
        CryptoCom.PSE_CTX_generate(this.ctx);
    }

    public void readContainer(String path, char[] password) {
        NativeSmartCardLib.setPath(this.ctx, path);
        if (password != null) {
            NativeSmartCardLib.setPassword(this.ctx, password);
        }
        CryptoCom.PSE_CTX_read(this.ctx);
        NativeSmartCardLib.checkStatus(this.ctx);
    }

    public void applyCredentials(String path, char[] password) {
        NativeSmartCardLib.setPath(this.ctx, path);
        if (password != null) {
            NativeSmartCardLib.setPassword(this.ctx, password);
        }
        NativeSmartCardLib.checkStatus(this.ctx);
    }

    public long getHandle() {
        return this.ctx;
    }
}
