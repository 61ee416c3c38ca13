package com.melrinia.security.gepard;

/**
 * Owns two native handles, created in the constructor and released only in finalize().
 */
final class GostCipher extends Cipher {

    private long sboxHandle;
    private long cipherHandle;

    public GostCipher(CipherParam param) {
        byte[] sboxBytes = Utils.convertSBox(param.getSBox());
        // Both handles are allocated before either is null-checked. If the first allocation
        // returns zero, the second handle is still created and then left to finalize().
        sboxHandle = GostNative.IlI1IlIl1();
        cipherHandle = GostNative.ll1l1Il();
        GostNative.checkNotNull(sboxHandle);
        GostNative.checkNotNull(cipherHandle);
        // The converted sbox bytes go into the sbox handle. initCipher later passes that handle
        // alongside the cipher handle.
        int sboxResult = GostNative.II1llIl(sboxHandle, sboxBytes);
        GostNative.checkError(sboxResult);
    }

    @Override
    public void init(int modeParams, byte[] masterKey, byte[] seed) {
        // The seed is ignored. Only the mode and key reach the native layer.
        initCipher(modeParams, masterKey);
    }

    public void initCipher(int modeParams, byte[] key) {
        int result = GostNative.l1llI1Il(cipherHandle, sboxHandle, modeParams, key);
        GostNative.checkError(result);
    }

    @Override
    public void crypt(byte[] in, int inOfs, byte[] out, int outOfs, int len) {
        // Any nonzero native result becomes a RuntimeException through checkError, so a failed
        // call never returns normally.
        int result = GostNative.lI11lII(cipherHandle, in, inOfs, out, outOfs, len);
        GostNative.checkError(result);
    }

    @Override
    protected void finalize() {
        GostNative.l1Il111I(sboxHandle);
        GostNative.llllIll1(cipherHandle);
    }
}
