/*
 * Holds where a GOST R 34.10 EC private key lives (keystore URL and external id) with its
 * algorithm parameters and an optional-params flag, but no key material.
 */
package com.melrinia.security.scard;

import com.melrinia.security.AlgParamSpec;
import com.melrinia.security.PrivateKey;

import java.net.URL;

public class MultiSoftGOST3410ECPrivateKey implements PrivateKey {
    private AlgParamSpec algParams;
    private URL ksUrl;
    private int externalId;
    private boolean paramsOptional;

    public MultiSoftGOST3410ECPrivateKey(URL ksUrl, AlgParamSpec algParams, int externalId, boolean paramsOptional) {
        this.algParams = algParams;
        this.externalId = externalId;
        this.paramsOptional = paramsOptional;
        this.ksUrl = ksUrl;
    }

    @Override
    public AlgParamSpec getAlgParams() {
        return algParams;
    }

    public URL getKsURL() {
        return ksUrl;
    }

    public int getExternalId() {
        return externalId;
    }

    public boolean isParamsOptional() {
        return paramsOptional;
    }

    /**
     * No encoding is available; every call throws UnsupportedOperationException.
     */
    @Override
    public byte[] getEncoded() {
        throw new UnsupportedOperationException();
    }
}
