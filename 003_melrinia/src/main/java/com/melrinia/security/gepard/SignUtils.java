package com.melrinia.security.gepard;

import com.melrinia.security.core.DSTU4145ECParams;

import java.math.BigInteger;

final class SignUtils
{
    private SignUtils()
    {
        // Utility class
    }

    /**
     * Reduces the secret key modulo the subgroup order q if the key is larger than q.
     *
     * @param dKey Secret key
     * @param paramsHandle SignParams structure handle
     * @return New secret key
     * @throws RuntimeException If error has occurred
     */
    public static byte[] reduceScalar(byte[] dKey, long paramsHandle)
    {
        // Buffer sizes (128, 32, 128 bytes) fix the sizes loadSignParams fills for p, q and a.
        byte[] p = new byte[128];
        byte[] q = new byte[32];
        byte[] a = new byte[128];

        // When no reduction is needed, a clone is returned, so callers may modify it.
        byte[] reduced = dKey.clone();

        GostNative.checkError(GostNative.loadSignParams(paramsHandle, p, q, a));

        // Если ключ больше порядка подгруппы, выполняем редукцию
        BigInteger d = new BigInteger(1, dKey);
        BigInteger bQ = new BigInteger(1, q);

        // Reduction happens only when d exceeds q; d equal to q is kept unchanged.
        if (bQ.compareTo(d) < 0)
        {
            BigInteger red = d.mod(bQ);
            // toByteArray may add a leading zero byte or drop leading zeros, so the length can
            // vary.
            reduced = red.toByteArray();
        }

        return reduced;
    }

    /**
     * Truncates the hash value to fit the DSTU 4145 field.
     *
     * @param hash Hash value
     * @param paramsHandle DSTUSignParams structure handle
     * @param hashflag Flag for compact algorithm
     * @return New hash value
     * @throws RuntimeException If error has occurred
     */
    public static byte[] hashToField(byte[] hash, long paramsHandle, boolean hashflag)
    {
        int[] pm = new int[1];
        int[] pType = new int[5];
        int[] pt = new int[1];
        int[] pm2 = new int[1];
        byte[] pp = new byte[64];
        byte[] pa = new byte[64];
        byte[] pb = new byte[64];
        byte[] px = new byte[64];
        byte[] py = new byte[64];

        byte[] newHash = hash.clone();
        int error;

        if (hashflag)
        {
            // compact algorithm
            error = GostNative.hashToFieldCompact(paramsHandle, pm, pm2, pp, pa, pb, px, py);
        }
        else
        {
            // expanded algorithm
            error = GostNative.hashToFieldExpanded(paramsHandle, pType, pt, pm2, pp, pa, pb, px, py);
        }

        GostNative.checkError(error);

        // Оставляем на один бит меньше, чем длина pa
        int bLen = Utils.bitLength(pa);
        // Keeps bLen - 1 bits; for example, a pa of 163 bits leaves 162.
        Utils.truncate(newHash, bLen - 1);

        // The result is padded to the fixed 64-byte width native calls use.
        return Utils.justifyArray(newHash, 64);
    }

    public static long createParamsHandle(DSTU4145ECSignParams p)
    {
        DSTU4145ECParams params = p.getParams();
        boolean isONB = params.isONB();
        int type = -1;

        long paramsHandle = GostNative.createParamsContext();
        GostNative.checkNotNull(paramsHandle);

        // justify arrays to 64 bytes
        byte[] pb = Utils.justifyArray(params.getB(), 64);
        byte[] pn = Utils.justifyArray(params.getN(), 64);
        byte[] px = Utils.justifyArray(params.getPx(), 64);
        byte[] py = Utils.justifyArray(params.getPy(), 64);

        // The predefined sets are matched by reference; an equal copy takes the custom-parameter
        // path.
        if (p == DSTU4145ECSignParams.DEFAULT_5)
        {
            // The preset numbers 4 and 6 are what initStandardParams takes for DEFAULT_5 and
            // DEFAULT_7.
            type = 4;
        }
        else if (p == DSTU4145ECSignParams.DEFAULT_7)
        {
            type = 6;
        }

        int error = 0;

        if (type == -1)
        {
            // set custom params
            if (isONB)
            {
                error = GostNative.initOnbParams(paramsHandle, params.getM(), params.getA(), pb, pn, px, py);
            }
            else
            {
                error = GostNative.initPolyParams(paramsHandle, params.getF(), params.getA(), pb, pn, px, py);
            }
        }
        else
        {
            error = GostNative.initStandardParams(paramsHandle, type);
        }

        GostNative.checkError(error);

        return paramsHandle;
    }

    public static long createSignHandle(SignParam params)
    {
        long signHandle = GostNative.createSignContext();
        GostNative.checkNotNull(signHandle);

        // define the standard
        int type = -1;

        // As above, only the exact DEFAULT_1 and DEFAULT_3 instances use the preset path.
        if (params == SignParam.DEFAULT_1)
        {
            type = 0;
        }
        else if (params == SignParam.DEFAULT_3)
        {
            type = 1;
        }

        int error = 0;

        if (type == -1)
        {
            // set custom params
            byte[] p = Utils.justifyArray(params.getP(), 128);
            byte[] q = Utils.justifyArray(params.getQ(), 32);
            byte[] a = Utils.justifyArray(params.getA(), 128);
            error = GostNative.initSignCustom(signHandle, p, q, a);
        }
        else
        {
            error = GostNative.initSignStandard(signHandle, type);
        }

        // On error the already-created native handle is not freed before the exception.
        GostNative.checkError(error);

        return signHandle;
    }
}
