/*
 * Computes a GOST hash through a native context whose 32-byte starting value is kept in key. Every
 * reset re-initialises the context with that same value and parameter set. doFinal takes the
 * native result and resets at once, so the object can hash another message. Unless keepByteOrder
 * was true, doFinal reverses the result's byte order in place before returning it.
 */
package com.melrinia.security.gost;

import com.melrinia.ui.SBox;

final class GostHash2
extends GostHash {
    private long handle = 0L;
    private byte[] key = new byte[32];
    private int paramSet;
    private boolean reverseOutput = false;
    private static final byte[] zeroBlock = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public GostHash2(SBox sBox) {
        this(sBox, false);
    }

    public GostHash2(SBox sBox, boolean keepByteOrder) {
        this.paramSet = GostParamIds.getParamId(sBox);
        this.handle = CryptoCom.GOSTH_new();
        // The constructor starts the context from 32 zero bytes; callers may re-init it with their
        // own value later.
        this.init(zeroBlock);
        this.reverseOutput = !keepByteOrder;
    }

    @Override
    public void init(byte[] sync) {
        if (sync.length != 32) {
            throw new IllegalArgumentException("invalid sync length: " + sync.length);
        }
        // The starting value is copied, so later changes to the caller's array do not affect
        // future resets.
        System.arraycopy(sync, 0, this.key, 0, sync.length);
        this.reset();
    }

    @Override
    public void update(byte[] data, int offset, int length) {
        CryptoCom.GOSTH_update(this.handle, data, offset, length);
    }

    @Override
    public byte[] doFinal() {
        byte[] hash = CryptoCom.GOSTH_final(this.handle);
        this.reset();
        if (this.reverseOutput) {
            ByteUtils.reverseBlocks(hash, 0, hash, 0, hash.length, hash.length);
        }
        return hash;
    }

    @Override
    protected void finalize() {
        CryptoCom.GOSTH_free(this.handle);
    }

    private void reset() {
        CryptoCom.GOSTH_clean(this.handle);
        CryptoCom.GOSTH_init(this.handle, this.key, this.paramSet);
    }
}
