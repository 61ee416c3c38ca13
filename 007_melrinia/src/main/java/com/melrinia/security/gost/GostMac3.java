/*
 * Computes a GOST 28147 MAC through native Agava calls, and any nonzero status from those calls
 * becomes a RuntimeException. digestBlock loads the 32-byte key and initialises the native
 * context, and update feeds data. digest then finishes, truncates and reinitialises with the same
 * key, so the object can be reused for the next message.
 */
package com.melrinia.security.gost;

import com.melrinia.ui.SBox;

final class GostMac3
extends MessageDigestBase {
    private long paramsHandle = 0L;
    private long randomState = 0L;
    private long macContext = 0L;
    private byte[] key = new byte[32];
    private byte[] iv = new byte[8];

    public GostMac3(SBox sbox) {
        this.paramsHandle = AgavaParamsCache.getNativeHandle(sbox);
        this.randomState = AgavaRandom.createState();
        this.macContext = AgavaC.agava_GOST_28147_MAC();
    }

    /**
     * Must be called before update, because initMac is what binds the key to the native context.
     * Any key length other than 32 is rejected.
     */
    @Override
    public void digestBlock(byte[] key) {
        if (key.length != 32) {
            throw new IllegalArgumentException(new StringBuffer().append("invalid key length: ").append(key.length).toString());
        }
        System.arraycopy(key, 0, this.key, 0, 32);
        this.initMac();
    }

    @Override
    public void update(byte[] data, int from, int to) {
        int r = AgavaC.agava_GOST_28147_mac_update(this.macContext, data, from, to);
        if (r != 0) {
            throw new RuntimeException(new StringBuffer().append("Agava_GOST_28147_mac_update: ").append(r).toString());
        }
    }

    @Override
    public byte[] digest() {
        byte[] res = new byte[8];
        int r = AgavaC.agava_GOST_28147_mac_final(this.macContext, res);
        if (r != 0) {
            throw new RuntimeException(new StringBuffer().append("Agava_GOST_28147_mac_final: ").append(r).toString());
        }
        this.initMac();
        // Only the first four of the eight native result bytes are returned.
        return new byte[]{res[0], res[1], res[2], res[3]};
    }

    @Override
    protected void finalize() {
        AgavaC.agava_GOST_28147_mac_clear(this.macContext);
        AgavaC.mem_free(this.macContext);
        AgavaC.mem_free(this.randomState);
        // The key copy is zeroed after the native handles are released.
        for (int i = 0; i < this.key.length; ++i) {
            this.key[i] = 0;
        }
    }

    /**
     * Clears the context, then initialises it again with the current key, iv, S-box handle and
     * random state.
     */
    private void initMac() {
        int r = AgavaC.agava_GOST_28147_mac_clear(this.macContext);
        if (r != 0) {
            throw new RuntimeException(new StringBuffer().append("Agava_GOST_28147_mac_clear: ").append(r).toString());
        }
        r = AgavaC.agava_GOST_28147_mac_init(this.macContext, this.paramsHandle, this.randomState, this.key, this.iv);
        if (r != 0) {
            throw new RuntimeException(new StringBuffer().append("Agava_GOST_28147_mac_init: ").append(r).toString());
        }
    }
}
