/*
 * Builds a native GOST 28147 parameter object from an SBox and keeps it for reuse. getNativeHandle
 * first looks in a static table keyed by the SBox and returns the stored handle on a hit. On a
 * miss it packs the cells into 64 bytes, allocates and initialises the native object, and caches
 * the wrapper. Each wrapper owns its handle and releases it in finalize.
 */
package com.melrinia.security.gost;

import com.melrinia.ui.SBox;

import java.util.Hashtable;

class AgavaParamsCache {

    private static Hashtable cache = new Hashtable();
    private long nativeHandle;

    private AgavaParamsCache(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    protected void finalize() {
        // Clearing must come before the free, because clearing after the free would touch memory
        // that has already been released.
        AgavaC.agava_GOST_28147_params_clear(nativeHandle);
        AgavaC.mem_free(nativeHandle);
    }

    public static long getNativeHandle(SBox sBox) {
        AgavaParamsCache cryptParams = (AgavaParamsCache) cache.get(sBox);
        if (cryptParams != null) return cryptParams.nativeHandle;
        // The 64 bytes hold 16 columns of 4 bytes each, and each byte holds two 4-bit entries. For
        // example, with i=2 and col=1 the code stores cells[2][2]<<4 | cells[3][2] in sb_data[9].
        // Every cell must fit in 4 bits, or a value from the odd row spills into the high nibble.
        byte sb_data[] = new byte[64];
        byte cells[][] = sBox.getCells();
        // pack each pair of S-box rows into one byte per column: high nibble from the even row, low from the odd
        for (int i = 0; i < 16; i++) {
            int base = i * 4;
            for (int col = 0; col < 4; col++)
                sb_data[base + col] = (byte) (cells[col * 2][i] << 4 | cells[col * 2 + 1][i]);

        }

        long pHandle = AgavaC.agava_GOST_28147_Params();
        int err = AgavaC.agava_GOST_28147_params_init(pHandle, sb_data);
        // A failed init frees the handle and caches nothing, so a later call for the same SBox
        // tries again.
        if (err != 0) {
            AgavaC.mem_free(pHandle);
            throw new RuntimeException("Agava_GOST_28147_params_init: " + err);
        } else {
            cryptParams = new AgavaParamsCache(pHandle);
            cache.put(sBox, cryptParams);
            return pHandle;
        }
    }
}
