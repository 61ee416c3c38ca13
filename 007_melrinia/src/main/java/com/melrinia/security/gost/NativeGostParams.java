/*
 * Caches native GOST R 34.10 curve-parameter structures keyed by GOST3410ECParams, so each
 * distinct curve is converted to native form once. getOrCreateParams returns the raw native
 * pointer. The wrapper object kept in the cache owns that pointer, and its finalize clears and
 * frees the native memory.
 */
package com.melrinia.security.gost;

import com.melrinia.ui.ParamCodec;
import com.melrinia.security.core.GOST3410ECParams;

import java.util.Hashtable;

class NativeGostParams
{
    private long nativeParams;
    private static Hashtable paramsCache = new Hashtable();

    public static final int KEY_SIZE = 32;
    public static final int PARAM_SIZE = 32;

    private NativeGostParams(long nativeParams)
    {
        this.nativeParams = nativeParams;
    }

    @Override
    protected void finalize()
    {
        AgavaC.agava_GOST_R3410_params_clear(nativeParams);
        AgavaC.mem_free(nativeParams);
    }

    /**
     * Synchronized so that two concurrent callers cannot both build an entry for the same curve;
     * lookup relies on the equals and hashCode of GOST3410ECParams.
     */
    public static synchronized long getOrCreateParams(GOST3410ECParams curveParams)
    {
        NativeGostParams nativeParams = (NativeGostParams)paramsCache.get(curveParams);
        if (nativeParams != null) {
            return nativeParams.nativeParams;
        }
        // Each of p, q, a, b and the base point coordinates goes through ParamCodec.padLeft to 32
        // bytes. On a nonzero result the native block is freed and nothing is cached.
        long c_params = AgavaC.agava_GOST_R3410_Params();
        int result = AgavaC.agava_GOST_R3410_params_set
                (c_params
                        ,ParamCodec.padLeft(curveParams.getP(), PARAM_SIZE)
                        ,ParamCodec.padLeft(curveParams.getQ(), PARAM_SIZE)
                        ,ParamCodec.padLeft(curveParams.getA(), PARAM_SIZE)
                        ,ParamCodec.padLeft(curveParams.getB(), PARAM_SIZE)
                        ,ParamCodec.padLeft(curveParams.getPx(), PARAM_SIZE)
                        ,ParamCodec.padLeft(curveParams.getPy(), PARAM_SIZE));
        if (result != 0) {
            AgavaC.mem_free(c_params);
            throw new RuntimeException("Agava_GOST_R3410_params_set: " + result);
        }
        nativeParams = new NativeGostParams(c_params);
        paramsCache.put(curveParams, nativeParams);
        return c_params;
    }
}
