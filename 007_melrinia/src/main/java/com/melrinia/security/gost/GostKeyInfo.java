package com.melrinia.security.gost;

import com.melrinia.security.AlgParamSpec;
import com.melrinia.security.GOST3410ECParamsWrapper2012;
import com.melrinia.security.GostKeyBase;
import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.ui.CurveParams;
import com.melrinia.ui.GostParamSpec2;

/**
 * Crypto-COM GOST R 34.10 private key: the native side's opaque key buffer, its parameter set (with
 * the native parameter id) and the PSE context it was generated in, which public-key derivation
 * and signing reuse.
 */
public final class GostKeyInfo implements GostKeyBase {
    private AlgParamSpec algParams;
    private int paramId;
    private byte[] key;
    private PseContext context;

    public GostKeyInfo(CurveParams params, byte[] key, PseContext context) {
        this(new Gost2001ParamSet(params), GostParamIds.getParamId(params), key, context);
    }

    public GostKeyInfo(GOST3410ECParams params, byte[] key, PseContext context) {
        this(new Gost3410PrivateKey(params), GostParamIds.getParamId(params), key, context);
    }

    /**
     * 2012 parameter ids are flagged with 0x7DC0000 for the native side.
     */
    public GostKeyInfo(GOST3410ECParams2012 params, byte[] key, PseContext context) {
        this(new GOST3410ECParamsWrapper2012(params), 0x7DC0000 | GostParamIds.getParamId(params), key, context);
    }

    /**
     * A key read back from a key store, whose parameter set comes as its spec; the native id is
     * the one the typed constructors give for the same parameters.
     */
    public GostKeyInfo(AlgParamSpec params, byte[] key, PseContext context) {
        this(params, paramIdOf(params), key, context);
    }

    private static int paramIdOf(AlgParamSpec params) {
        if (params instanceof GOST3410ECParamsWrapper2012) {
            return 0x7DC0000 | GostParamIds.getParamId(((GOST3410ECParamsWrapper2012) params).getParams());
        }
        if (params instanceof Gost3410PrivateKey) {
            return GostParamIds.getParamId(((Gost3410PrivateKey) params).getDomain());
        }
        if (params instanceof GostParamSpec2) {
            return GostParamIds.getParamId(((GostParamSpec2) params).getCurveParams());
        }
        throw new IllegalArgumentException("unknown params: " + params);
    }

    private GostKeyInfo(AlgParamSpec algParams, int paramId, byte[] key, PseContext context) {
        this.algParams = algParams;
        this.paramId = paramId;
        this.key = key;
        this.context = context;
    }

    public byte[] getKey() {
        return this.key;
    }

    @Override
    public byte[] getKeyBytes() {
        return this.key;
    }

    public AlgParamSpec getAlgParams() {
        return this.algParams;
    }

    @Override
    public AlgParamSpec getParamSpec() {
        return this.algParams;
    }

    public int getParamId() {
        return this.paramId;
    }

    public PseContext getContext() {
        return this.context;
    }
}
