/*
 * Turns an SBox into a native CryptoC2 COM state and caches it per SBox in a static table. The
 * method is synchronized, so lookup, allocation and insert run as one step per call. The wrapper
 * owns the native state and clears and frees it in finalize.
 */
package com.melrinia.security.gost;

import com.melrinia.ui.SBox;

import java.util.Hashtable;

class CryptoC2ParamsCache {

    private static Hashtable cache = new Hashtable();
    private long nativeHandle;

    private CryptoC2ParamsCache(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    protected void finalize() {
        CryptoC2.cryptoc2_COM_State_params_clear(nativeHandle);
        CryptoC2.mem_free(nativeHandle);
    }

    public static synchronized long getNativeHandle(SBox sBox) {
        CryptoC2ParamsCache cryptoParams = (CryptoC2ParamsCache) cache.get(sBox);
        if (cryptoParams != null) return cryptoParams.nativeHandle;
        long comState = CryptoC2.cryptoc2_COM_State();
        byte sb[][] = sBox.getCells();
        int offs = 0;
        // rows are written in reverse order, 16 bytes apart
        for (int i = 7; i >= 0; i--) {
            // Row i goes to offset (7-i)*16, so row 7 lands at 0 and row 0 at 112. Each row must
            // be at most 16 bytes, or it overwrites the next slot.
            CryptoC2.mem_write(comState, offs, sb[i], 0, sb[i].length);
            offs += 16;
        }
        cryptoParams = new CryptoC2ParamsCache(comState);
        cache.put(sBox, cryptoParams);
        return comState;
    }
}
