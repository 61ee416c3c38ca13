/*
 * Presents an XorStreamCipher as a message digest. digestBlock keys it with the value of a KeyBlob
 * built from the sync bytes, update feeds data through processBytes, and digest returns the result
 * of finish.
 */
package com.melrinia.security.gost;

import com.melrinia.security.gost.KeyBlob;
import com.melrinia.ui.SBox;
import com.melrinia.ui.XorStreamCipher;

class GostHashAdapter
extends MessageDigestBase {
    private XorStreamCipher digest;

    public GostHashAdapter(SBox sBox) {
        this.digest = new XorStreamCipher(sBox);
    }

    @Override
    public void digestBlock(byte[] sync) {
        this.digest.init(new KeyBlob(sync).getValue());
    }

    @Override
    public void update(byte[] data, int offset, int length) {
        this.digest.processBytes(data, offset, length);
    }

    @Override
    public byte[] digest() {
        return this.digest.finish();
    }
}
