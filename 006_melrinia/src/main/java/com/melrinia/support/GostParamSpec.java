package com.melrinia.support;

import com.melrinia.security.GepardManager;
import com.melrinia.security.core.DSTU4145DomainParams;
import com.melrinia.security.gepard.CipherParam;
import com.melrinia.security.gepard.SignParam;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.DSTU4145Parameters;
import com.melrinia.security.pkix.x509.SubjectPublicKeyInfo;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Параметры подписи и шифрования ГОСТ
 */
public class GostParamSpec implements AlgorithmParameterSpec {

    public final static GostParamSpec DEFAULT_1_SPEC = new GostParamSpec(SignParam.DEFAULT_1);
    public final static GostParamSpec DEFAULT_2_SPEC = new GostParamSpec(SignParam.DEFAULT_2);
    /**
     * Default spec built from SignParam.getDefault(); getDefault and "DEFAULT_3" return this
     * instance.
     */
    public final static GostParamSpec DEFAULT_3_SPEC = new GostParamSpec(SignParam.getDefault());

    private SignParam signParam;
    private final CipherParam cipherParam;

    /**
     * Конструктор
     *
     * @param p параметр p для цифровой подписи
     * @param q параметр q для цифровой подписи
     * @param a параметр a для цифровой подписи
     */
    public GostParamSpec(byte[] p, byte[] q, byte[] a) {
        signParam = new SignParam(p, q, a);
        cipherParam = CipherParam.getDefault();
    }

    /**
     * Конструктор
     *
     * @param p параметр p для цифровой подписи
     * @param q параметр q для цифровой подписи
     * @param a параметр a для цифровой подписи
     */
    public GostParamSpec(BigInteger p, BigInteger q, BigInteger a) {
        signParam = new SignParam(p, q, a);
        cipherParam = CipherParam.getDefault();
    }

    /**
     * Reads signature and cipher parameters from an encoded SubjectPublicKeyInfo; a null argument
     * or another algorithm branch is refused.
     */
    public GostParamSpec(byte[] subjectPublicKeyInfo) {
        if (subjectPublicKeyInfo == null) {
            throw new IllegalArgumentException("subject public key info can't be null");
        }
        try {
            SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(subjectPublicKeyInfo);
            if (!spki.getAlgorithmIdentifier().getAlgorithm().checkParentBranch(OidUA.PKI_GOST34310_WITH_GOST34311)) {
                throw new IllegalArgumentException("Unsupported algorithm");
            }
            DSTU4145Parameters gost3410Sequence = GepardManager.getGOST3410Sequence(
                    spki.getAlgorithmIdentifier()
            );
            DSTU4145DomainParams gost3410Params = GepardManager.getGOST3410Params(
                    gost3410Sequence
            );

            this.signParam = new SignParam(
                    gost3410Params.getP(), gost3410Params.getQ(), gost3410Params.getA()
            );

            this.cipherParam = new CipherParam(
                    GepardManager.getGOST28147CipherParams(gost3410Sequence).getParam()
            );
        } catch (PKIXException e) {
            // Parse failures surface as IllegalArgumentException, like the other argument errors.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Конструктор
     *
     * @param sp параметры для цифровой подписи
     *
     * @throws IllegalArgumentException в случае <code>sp</code> равного <code>null</code>
     */
    public GostParamSpec(SignParam sp) {
        if (sp == null) {
            throw new IllegalArgumentException("signature param can't be null");
        }
        signParam = sp;
        cipherParam = CipherParam.getDefault();
    }

    /**
     * Возвращает параметры по умолчанию
     *
     * @return GostParamSpec
     */
    public static GostParamSpec getDefault() {
        return DEFAULT_3_SPEC;
    }

    /**
     * Only DEFAULT_1, DEFAULT_2 and DEFAULT_3 are known, compared case-sensitively; null and
     * others throw.
     */
    public static GostParamSpec fromId(String id) {
        if ("DEFAULT_1".equals(id)) {
            return DEFAULT_1_SPEC;
        } else if ("DEFAULT_2".equals(id)) {
            return DEFAULT_2_SPEC;
        } else if ("DEFAULT_3".equals(id)) {
            return DEFAULT_3_SPEC;
        } else {
            throw new IllegalArgumentException("Unsupported param_id: '" + id + "'");
        }
    }

    /**
     * Возвращает параметры для цифровой подписи
     *
     * @return SignParam
     */
    public SignParam getSignParam() {
        return this.signParam;
    }

    /**
     * Возвращает параметры для шифрования/дешифрования
     *
     * @return CipherParam
     */
    public CipherParam getCipherParam() {
        return this.cipherParam;
    }

}
