/*
 * Writes an int through the inherited encodeInt with the key taken from KdfParameters; the
 * overload without an offset passes 0.
 */
package com.melrinia.security.core;

public final class IntEncoder extends BaseCipherMode {

    public IntEncoder() {
        super(new BlockCipherWrapper(new BlockCipherCore()));
    }

    public final void writeInt(int i, KdfParameters params) {
        encodeInt(i, params.getKey(), 0);
    }

    public final void writeInt(int i, KdfParameters params, int ofs) {
        encodeInt(i, params.getKey(), ofs);
    }

}
