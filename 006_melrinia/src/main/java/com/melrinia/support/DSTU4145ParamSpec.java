/*
 * Pairs a DSTU 4145 signature parameter set with GOST 28147 cipher parameters so both travel as
 * one AlgorithmParameterSpec. The raw-curve and ready-made constructors attach the default cipher
 * parameters, while the key-info constructor derives both parts from the key's algorithm
 * identifier through GepardManager. Two shared instances are built once at class load and handed
 * out by getDefault and forParamId.
 */
package com.melrinia.support;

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
 * Параметры DSTU 4145 и ГОСТ 28147
 */
public class DSTU4145ParamSpec implements AlgorithmParameterSpec {

    /**
     * Shared instances: getDefault and "DEFAULT_1" return DEFAULT_SPEC, "DEFAULT_2" returns
     * ALT_SPEC.
     */
    public static final DSTU4145ParamSpec DEFAULT_SPEC = new DSTU4145ParamSpec(DSTU4145ECSignParams.DEFAULT_7);
    public static final DSTU4145ParamSpec ALT_SPEC = new DSTU4145ParamSpec(DSTU4145ECSignParams.DEFAULT_5);

    private final DSTU4145ECSignParams signParams;
    private final CipherParam cipherParams;

    public DSTU4145ParamSpec(int[] field, int format, byte[] p, byte[] a, byte[] b, byte[] n) {
        signParams = new DSTU4145ECSignParams(field, format, p, a, b, n);
        cipherParams = CipherParam.getDefault();
    }

    public DSTU4145ParamSpec(DSTU4145ECSignParams signParams) {
        // Rejects null here so getSignParams never returns null for specs built this way.
        if (signParams == null)
            throw new IllegalArgumentException("signature param can't be null");
        this.signParams = signParams;
        cipherParams = CipherParam.getDefault();
    }

    /**
     * Parses the encoded key info and accepts only algorithms under the PKI_DSTU4145_WITH_GOST3411
     * OID branch. It then reads the DSTU 4145 params from the algorithm identifier and uses them
     * for both the curve and the GOST 28147 cipher settings. An unsupported algorithm or any
     * PKIXException reaches the caller as IllegalArgumentException.
     */
    public DSTU4145ParamSpec(byte[] subjectPublicKeyInfo) {
        if (subjectPublicKeyInfo == null)
            throw new IllegalArgumentException("subject public key info can't be null");
        SubjectPublicKeyInfo publicKeyInfo;
        try {
            publicKeyInfo = SubjectPublicKeyInfo.getInstance(subjectPublicKeyInfo);
            if (!publicKeyInfo.getAlgorithmIdentifier()
                    .getAlgorithm()
                    .checkParentBranch(OidUA.PKI_DSTU4145_WITH_GOST3411)) {
                throw new IllegalArgumentException("Unsupported algorithm");
            }

            DSTU4145Params dstu4145Params = GepardManager.getDSTU4145Params(publicKeyInfo.getAlgorithmIdentifier());
            DSTU4145ECParams dstu4145EcParams = GepardManager.getDSTU4145EcParams(publicKeyInfo.getAlgorithmIdentifier()
                    .getAlgorithm(), dstu4145Params);
            signParams = new DSTU4145ECSignParams(dstu4145EcParams);
            cipherParams = new CipherParam(GepardManager.getGOST28147CipherParams(dstu4145Params)
                    .getParameters());
        } catch (PKIXException e) {
            throw new IllegalArgumentException(e);
        }

    }

    public static DSTU4145ParamSpec getDefault() {
        return DEFAULT_SPEC;
    }

    /**
     * Matches ids exactly; null or any other string, such as "default_1", throws
     * IllegalArgumentException.
     */
    public static DSTU4145ParamSpec forParamId(String param_id) {
        if ("DEFAULT_1".equals(param_id)) { //$NON-NLS-1$
            return DEFAULT_SPEC;
        }
        else if ("DEFAULT_2".equals(param_id)) { //$NON-NLS-1$
            return ALT_SPEC;
        }
        throw new IllegalArgumentException("Unsupported param_id: '" + param_id + "'");
    }

    public DSTU4145ECSignParams getSignParams() {
        return signParams;
    }

    public CipherParam getCipherParams() {
        return cipherParams;
    }
}
