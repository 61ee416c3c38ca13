package com.melrinia.util;

import com.melrinia.security.GepardManager;
import com.melrinia.security.core.DSTU4145ECParams;
import com.melrinia.security.gepard.CipherParam;
import com.melrinia.security.gepard.DSTU4145ECSignParams;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.DSTU4145Params;
import com.melrinia.security.pkix.x509.SubjectPublicKeyInfo;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Parameter spec pairing DSTU 4145 curve signing parameters with GOST 28147 cipher parameters.
 */
public class DSTU4145ParamSpec implements AlgorithmParameterSpec
{

    public static final DSTU4145ParamSpec DEFAULT_1_PARAMS = new DSTU4145ParamSpec(DSTU4145ECSignParams.DEFAULT_7);

    public static final DSTU4145ParamSpec DEFAULT_2_PARAMS = new DSTU4145ParamSpec(DSTU4145ECSignParams.DEFAULT_5);

    private final DSTU4145ECSignParams signParams;
    private final CipherParam cipherParams;

    public DSTU4145ParamSpec(int[] field, int fieldOK, byte[] a, byte[] b, byte[] x, byte[] y)
    {
        signParams = new DSTU4145ECSignParams(field, fieldOK, a, b, x, y);
        // Explicit curve parameters carry no cipher parameters, so the default cipher set is used.
        cipherParams = CipherParam.getDefault();
    }

    public DSTU4145ParamSpec(DSTU4145ECSignParams signParams)
    {
        if (signParams == null) {
            throw new IllegalArgumentException("signature param can't be null");
        }
        this.signParams = signParams;
        this.cipherParams = CipherParam.getDefault();
    }

    /**
     * Derives both parameter sets from encoded SubjectPublicKeyInfo. Only DSTU 4145 with GOST
     * 34.311 keys are accepted; parse errors surface as IllegalArgumentException.
     */
    public DSTU4145ParamSpec(byte[] subjectPublicKeyInfo)
    {
        if (subjectPublicKeyInfo == null) {
            throw new IllegalArgumentException("subject public key info can't be null");
        }
        try {
            SubjectPublicKeyInfo pki = SubjectPublicKeyInfo.getInstance(subjectPublicKeyInfo);
            if (!pki.getAlgorithmIdentifier().getAlgorithm().matches(OidUA.PKI_DSTU4145_WITH_GOST3411)) {
                throw new IllegalArgumentException("Unsupported algorithm");
            }
            DSTU4145Params params =
                    GepardManager.getDSTU4145Params(pki.getAlgorithmIdentifier());

            DSTU4145ECParams spec =
                    GepardManager.getDSTU4145EcParams(pki.getAlgorithmIdentifier().getAlgorithm(), params);

            this.signParams = new DSTU4145ECSignParams(spec);

            // Cipher parameters come from the key's own algorithm parameters, not the default.
            this.cipherParams = new CipherParam(GepardManager.getGOST28147CipherParams(params).toRows());
        }
        catch (PKIXException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static DSTU4145ParamSpec getDefault()
    {
        return DEFAULT_1_PARAMS;
    }

    /**
     * Accepts only the ids DEFAULT_1 and DEFAULT_2; null or any other id throws.
     */
    public static DSTU4145ParamSpec fromParamId(String paramId)
    {
        if ("DEFAULT_1".equals(paramId)) {
            return DEFAULT_1_PARAMS;
        }
        else if ("DEFAULT_2".equals(paramId)) {
            return DEFAULT_2_PARAMS;
        }
        else {
            throw new IllegalArgumentException("Unsupported param_id: '" + paramId + "'");
        }
    }

    public DSTU4145ECSignParams getSignParams()
    {
        return signParams;
    }

    public CipherParam getCipherParams()
    {
        return cipherParams;
    }

}
