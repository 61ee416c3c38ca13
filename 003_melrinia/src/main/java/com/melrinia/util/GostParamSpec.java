package com.melrinia.util;

import com.melrinia.security.GepardManager;
import com.melrinia.security.core.Gost3410DomainParams;
import com.melrinia.security.gepard.CipherParam;
import com.melrinia.security.gepard.SignParam;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.DSTU4145Params2;
import com.melrinia.security.pkix.x509.SubjectPublicKeyInfo;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Произвольный набор параметров ГОСТ `а.
 */
public class GostParamSpec implements AlgorithmParameterSpec {

    public static final GostParamSpec DEFAULT_1 =
            new GostParamSpec(SignParam.DEFAULT_1);
    public static final GostParamSpec DEFAULT_2 =
            new GostParamSpec(SignParam.DEFAULT_2);
    public static final GostParamSpec DEFAULT_3 =
            new GostParamSpec(SignParam.getDefault());

    private SignParam signParam;
    /**
     * Every constructor assigns this, whether from the key info or from CipherParam.getDefault().
     */
    private final CipherParam cipherParam; // NOT NULL

    public GostParamSpec(byte[] p, byte[] q, byte[] a) {
        signParam = new SignParam(p, q, a);
        cipherParam = CipherParam.getDefault();
    }

    public GostParamSpec(BigInteger p, BigInteger q, BigInteger a) {
        signParam = new SignParam(p, q, a);
        cipherParam = CipherParam.getDefault();
    }

    /**
     * Takes the encoded key info and keeps both sign and cipher parameters from it, unlike the
     * other constructors, which use the default cipher parameters.
     */
    public GostParamSpec(byte[] subjectPublicKeyInfo) {
        if (subjectPublicKeyInfo == null) {
            throw new IllegalArgumentException("subject public key info can't be null");
        }
        try {
            SubjectPublicKeyInfo keyInfo = SubjectPublicKeyInfo.getInstance(subjectPublicKeyInfo);
            // Only the PKI_GOST34310_WITH_GOST34311 algorithm is accepted; anything else is
            // rejected before its parameters are parsed.
            if(!keyInfo.getAlgorithmIdentifier().getAlgorithm().matches(OidUA.PKI_GOST34310_WITH_GOST34311)){
                throw new IllegalArgumentException("Unsupported algorithm");
            }
            DSTU4145Params2 params = GepardManager.getGOST3410Sequence(keyInfo.getAlgorithmIdentifier());
            Gost3410DomainParams domainParams = GepardManager.getGOST3410Params(params);
            // Modulus, order and generator are passed in that order as p, q and a.
            signParam = new SignParam(domainParams.getModulus(),domainParams.getOrder(),domainParams.getGenerator());
            cipherParam = new CipherParam(GepardManager.getGOST28147CipherParams(params).toRows());

        } catch (PKIXException e) {
            // Parsing errors surface as IllegalArgumentException, so callers need not handle the
            // checked PKIXException.
            throw new IllegalArgumentException(e);
        }

    }

    public GostParamSpec(SignParam signParam) {
        if (signParam == null) {
            throw new IllegalArgumentException("signature param can't be null");
        }
        this.signParam = signParam;
        cipherParam = CipherParam.getDefault();
    }

    /**
     * Returns the shared DEFAULT_3 instance, not a new object.
     */
    public static GostParamSpec getDefault() {
        return DEFAULT_3;
    }

    /**
     * The match is exact and case-sensitive; null or an unknown name throws
     * IllegalArgumentException.
     */
    public static GostParamSpec fromName(String name) {
        if ("DEFAULT_1".equals(name)) {
            return DEFAULT_1;
        } else if ("DEFAULT_2".equals(name)) {
            return DEFAULT_2;
        } else if ("DEFAULT_3".equals(name)) {
            return DEFAULT_3;
        } else {
            throw new IllegalArgumentException (
                    "Unsupported param_id: '" + name + "'");
        }
    }

    public SignParam getSignParam() {
        return signParam;
    }

    public CipherParam getCipherParam() {
        return cipherParam;
    }

}
