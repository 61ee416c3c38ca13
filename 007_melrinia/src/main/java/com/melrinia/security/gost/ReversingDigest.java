/*
 * Wraps a GostDigest built from an S-box and returns its hash with the byte order reversed by
 * ByteUtils.
 */
package com.melrinia.security.gost;

import com.melrinia.ui.GostDigest;
import com.melrinia.ui.SBox;

final class ReversingDigest
extends GostHash {
    private GostDigest digest;

    public ReversingDigest(SBox sbox) {
        this.digest = new GostDigest(sbox);
    }

    @Override
    public void init(byte[] digestParam) {
        this.digest.setSync(digestParam);
    }

    @Override
    public void update(byte[] data, int offset, int length) {
        this.digest.write(data, offset, length);
    }

    @Override
    public byte[] doFinal() {
        byte[] res = this.digest.readBytes();
        // Passing the full length as the block size treats the whole hash as a single block,
        // reversed in place.
        ByteUtils.reverseBlocks(res, 0, res, 0, res.length, res.length);
        return res;
    }
}
