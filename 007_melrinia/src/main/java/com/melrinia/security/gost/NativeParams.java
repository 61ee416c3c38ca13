package com.melrinia.security.gost;

import com.melrinia.jni.CMalloc;
import com.melrinia.ui.CurveParams;

import java.util.Hashtable;

/**
 * Caches the native copies of one parameter set's prime, order and generator; entries are never
 * evicted, so the buffers live as long as the class.
 */
class NativeParams {

    private static Hashtable cache = new Hashtable();
    private CMalloc primeBuffer;
    private CMalloc orderBuffer;
    private CMalloc generatorBuffer;

    private NativeParams(CurveParams params) {
        this.primeBuffer = copyOf(params.getPrime());
        this.orderBuffer = copyOf(params.getOrder());
        this.generatorBuffer = copyOf(params.getGenerator());
    }

    private static CMalloc copyOf(byte[] bytes) {
        CMalloc buffer = new CMalloc(bytes.length);
        buffer.copyIn(0, bytes, 0, bytes.length);
        return buffer;
    }

    @Override
    protected void finalize() {
        primeBuffer.free();
        orderBuffer.free();
        generatorBuffer.free();
    }

    public static synchronized NativeParams getOrCreateParams(CurveParams params) {
        NativeParams nativeParams = (NativeParams) cache.get(params);
        if (nativeParams == null) {
            nativeParams = new NativeParams(params);
            cache.put(params, nativeParams);
        }
        return nativeParams;
    }

    public CMalloc getPrimeBuffer() {
        return primeBuffer;
    }

    public CMalloc getOrderBuffer() {
        return orderBuffer;
    }

    public CMalloc getGeneratorBuffer() {
        return generatorBuffer;
    }
}
