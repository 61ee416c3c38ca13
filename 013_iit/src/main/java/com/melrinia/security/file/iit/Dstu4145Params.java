/*
 * Signing-parameter spec that pairs one curve with a fixed algorithm name. The curve reference is
 * stored as given and getCurve returns that same reference.
 */
package com.melrinia.security.file.iit;

import com.melrinia.security.gepard.SignParamsSpec;

public final class Dstu4145Params implements SignParamsSpec {
    public Dstu4145Params(final CurveParams curve) {
        this.curve = curve;
    }


    public final String getAlgorithmName() {
        return "DSTU 4145-2002";
    }

    public final CurveParams getCurve() {
        return curve;
    }


    private final CurveParams curve;


    static {
        new Dstu4145Params(CurveParams.defaultParams);
        new Dstu4145Params(CurveParams.alternateParams);
    }
}
