/*
 * Copies the curve values of a GOST3410ECParams into five native buffers and caches the resulting
 * block per params object in a static table. forParams returns the cached block on a hit.
 * Otherwise it left-pads each value to 32 bytes, copies it into its own CMalloc, and builds the
 * point buffer from the base point coordinates. The block owns all five buffers and frees them
 * together in finalize.
 */
package com.melrinia.security.gost;

import com.melrinia.jni.CMalloc;
import com.melrinia.ui.ParamCodec;
import com.melrinia.security.core.GOST3410ECParams;

import java.util.Hashtable;

class CryptoParamBlock {

    public static final int KEY_SIZE = 32;
    public static final int BLOCK_SIZE = 32;
    /**
     * Keyed by GOST3410ECParams, so hits depend on its equals and hashCode.
     */
    private static Hashtable cache = new Hashtable();
    private CMalloc sBoxMalloc;
    private CMalloc paramMalloc;
    private CMalloc keyMalloc;
    private CMalloc ukmMalloc;
    private CMalloc curveMalloc;

    private CryptoParamBlock(CMalloc sBoxMalloc, CMalloc paramMalloc, CMalloc keyMalloc, CMalloc ukmMalloc, CMalloc curveMalloc) {
        this.sBoxMalloc = sBoxMalloc;
        this.paramMalloc = paramMalloc;
        this.keyMalloc = keyMalloc;
        this.ukmMalloc = ukmMalloc;
        this.curveMalloc = curveMalloc;
    }

    @Override
    protected void finalize() {
        sBoxMalloc.free();
        paramMalloc.free();
        keyMalloc.free();
        ukmMalloc.free();
        curveMalloc.free();
    }

    /**
     * The constructor receives p here, so this buffer holds the field value p, not an S-box.
     */
    public CMalloc getSBoxMalloc() {
        return sBoxMalloc;
    }

    /**
     * This returns the buffer holding b.
     */
    public CMalloc getParamMalloc() {
        return paramMalloc;
    }

    /**
     * This returns the buffer holding q.
     */
    public CMalloc getKeyMalloc() {
        return keyMalloc;
    }

    /**
     * This returns the buffer holding a.
     */
    public CMalloc getUkmMalloc() {
        return ukmMalloc;
    }

    /**
     * This returns the 100-byte point buffer built from Px and Py.
     */
    public CMalloc getCurveMalloc() {
        return curveMalloc;
    }

    public static CryptoParamBlock forParams(GOST3410ECParams params) {
        CryptoParamBlock cryptoParams = (CryptoParamBlock) cache.get(params);
        if (cryptoParams != null) return cryptoParams;
        // Each scalar is left-padded to exactly 32 bytes by ParamCodec.padLeft and then copied in
        // at offset 0.
        CMalloc p_m = new CMalloc(32);
        byte p[] = ParamCodec.padLeft(params.getP(), 32);
        p_m.copyIn(0, p, 0, p.length);
        CMalloc b_m = new CMalloc(32);
        byte b[] = ParamCodec.padLeft(params.getB(), 32);
        b_m.copyIn(0, b, 0, b.length);
        CMalloc q_m = new CMalloc(32);
        byte q[] = ParamCodec.padLeft(params.getQ(), 32);
        q_m.copyIn(0, q, 0, q.length);
        CMalloc a_m = new CMalloc(32);
        byte a[] = ParamCodec.padLeft(params.getA(), 32);
        a_m.copyIn(0, a, 0, a.length);
        // Layout of the point buffer: x occupies bytes 0–31 and y bytes 32–63. An int 0 is copied
        // in at offset 96, and bytes 64–95 are not written here.
        CMalloc pt_m = new CMalloc(100);
        byte pt_x[] = ParamCodec.padLeft(params.getPx(), 32);
        pt_m.copyIn(0, pt_x, 0, pt_x.length);
        byte pt_y[] = ParamCodec.padLeft(params.getPy(), 32);
        pt_m.copyIn(32, pt_y, 0, pt_y.length);
        pt_m.copyIn(96, new int[] {0}, 0, 1);
        // The arguments go in the order p, b, q, a, point, so they fill sBoxMalloc, paramMalloc,
        // keyMalloc, ukmMalloc and curveMalloc in that order.
        cryptoParams = new CryptoParamBlock(p_m, b_m, q_m, a_m, pt_m);
        cache.put(params, cryptoParams);
        return cryptoParams;
    }
}
