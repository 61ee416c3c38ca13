/*
 * Wraps a native handle: the constructor allocates it and loads keyHash, update feeds data,
 * doFinal writes into the caller's array, and finalize releases it.
 */
package com.melrinia.security.gepard;

class MacContext {

    final SecureRandomGenerator macParams;

    private long contextHandle;

    public MacContext(SecureRandomGenerator params, byte[] keyHash) {
        macParams = params;
        contextHandle = GostNative.l1ll1lllI();
        GostNative.checkNotNull(contextHandle);
        int result = GostNative.l1III11l1(contextHandle, keyHash);
        GostNative.checkError(result);
    }

    /**
     * Synchronized together with doFinal, so calls sharing this handle never interleave.
     */
    public synchronized void update(byte[] data) {
        int result = GostNative.ll1llll1I(contextHandle, data);
        GostNative.checkError(result);
    }

    public synchronized void doFinal(byte[] outResult) {
        int result = GostNative.lIl11IlIl(contextHandle, outResult);
        GostNative.checkError(result);
    }

    @Override
    protected void finalize() {
        GostNative.Ill1II1II(contextHandle);
    }
}
