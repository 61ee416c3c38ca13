/*
 * Converts signature-algorithm identifiers and their encoded parameters into curve parameters,
 * domain parameters, S-box tables and public-key bytes for the DSTU 4145 and GOST 34.310 families,
 * and also builds such identifiers back from those values. Each family is chosen by testing the
 * algorithm identifier's prefix. SignatureContext uses these helpers to build a hash engine and a
 * verifier from a public key, and SigningAdapter adds a signer built from a private key. Every
 * signing adapter shares one random generator held in a static field.
 */
package com.melrinia.security.file.iit;

import com.melrinia.security.DSTU4145ParamsRegistry;
import com.melrinia.security.core.DSTU4145ECParams;
import com.melrinia.security.core.DSTU4145PrivateKey;
import com.melrinia.security.core.DSTU4145PublicKey;
import com.melrinia.security.core.DSTU4145Signer;
import com.melrinia.security.core.DigitalSigner;
import com.melrinia.security.core.Gost3410DomainParams;
import com.melrinia.security.core.PrecomputedVerifier;
import com.melrinia.security.core.PrivateKey2;
import com.melrinia.security.core.SBox;
import com.melrinia.security.core.SecureRng;
import com.melrinia.security.core.SeededRandomGenerator;
import com.melrinia.security.gepard.DSTU4145ECSignParams;
import com.melrinia.security.gepard.SignParam;
import com.melrinia.security.gepard.SignParamsSpec;
import com.melrinia.security.gepard.Utils;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.crypto.SignatureAdapter;
import com.melrinia.security.pkix.crypto.VerifyAdapter;
import com.melrinia.security.pkix.primitive.BinaryField;
import com.melrinia.security.pkix.primitive.DSTU4145Params;
import com.melrinia.security.pkix.primitive.DSTU4145Params2;
import com.melrinia.security.pkix.primitive.ECBinary;
import com.melrinia.security.pkix.primitive.Pentanomial;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.SubjectPublicKeyInfo;
import com.melrinia.util.Asn1ChoiceValue;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.BitString;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;

import com.melrinia.security.core.HashEngine;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * Вспомогательные методы для работы с алгоритмами цифровой подписи и хэширования.
 * 
 */
public final class SignatureAlgorithms {

    /**
     * Created on the first SigningAdapter construction and reused by every adapter after that.
     */
    private static SeededRandomGenerator engine         = null;
    /**
     * Maps each of the 15 built-in curve parameter sets to its named-curve identifier, so that
     * createSignAlgorithm can encode a known curve by identifier.
     */
    private static final Map              oidByCurveParams;

    static {
        oidByCurveParams = new HashMap();
        oidByCurveParams.put(DSTU4145ECParams.DEFAULT_STD_1, OidUA.PKI_M163_PB);
        oidByCurveParams.put(DSTU4145ECParams.DEFAULT_STD_2, OidUA.PKI_M167_PB);
        oidByCurveParams.put(DSTU4145ECParams.DEFAULT_STD_3, OidUA.PKI_M173_PB);
        oidByCurveParams.put(DSTU4145ECParams.DEFAULT_STD_4, OidUA.PKI_M179_PB);
        oidByCurveParams.put(DSTU4145ECParams.DEFAULT_STD_5, OidUA.PKI_M191_PB);
        oidByCurveParams.put(DSTU4145ECParams.DEFAULT_STD_6, OidUA.PKI_M233_PB);
        oidByCurveParams.put(DSTU4145ECParams.DEFAULT_STD_7, OidUA.PKI_M257_PB);
        oidByCurveParams.put(DSTU4145ECParams.DEFAULT_STD_8, OidUA.PKI_M307_PB);
        oidByCurveParams.put(DSTU4145ECParams.DEFAULT_STD_9, OidUA.PKI_M367_PB);
        oidByCurveParams.put(DSTU4145ECParams.DEFAULT_STD_10, OidUA.PKI_M431_PB);
        oidByCurveParams.put(DSTU4145ECParams.DEFAULT_STD_11, OidUA.PKI_M173_ONB);
        oidByCurveParams.put(DSTU4145ECParams.DEFAULT_STD_12, OidUA.PKI_M179_ONB);
        oidByCurveParams.put(DSTU4145ECParams.DEFAULT_STD_13, OidUA.PKI_M191_ONB);
        oidByCurveParams.put(DSTU4145ECParams.DEFAULT_STD_14, OidUA.PKI_M233_ONB);
        oidByCurveParams.put(DSTU4145ECParams.DEFAULT_STD_15, OidUA.PKI_M431_ONB);
    }

    /**
     * Создает адаптер формирования цифровой подписи.
     * 
     * @param privateKey
     *            закрытый ключ подписи
     * @param signAlgorithm
     *            реквизиты алгоритма подписи
     * @param pub
     *            реквизиты открытого ключа проверки подписи
     * 
     * @return адаптер подписи
     * @throws Asn1ParseException
     *             в случае ошибки восстановления алгоритма подписи
     */
    public static SignatureAdapter createVerifier(byte[] privateKey, AlgorithmIdentifier signAlgorithm, SubjectPublicKeyInfo pub)
            throws Asn1ParseException {
        // The returned adapter verifies as well as signs, because SigningAdapter extends
        // SignatureContext.
        return new SigningAdapter(privateKey, signAlgorithm, pub);
    }

    /**
     * Создает адаптер формирования цифровой подписи.
     * 
     * @param privateKey
     *            закрытый ключ подписи
     * @param certificate
     *            сертификат, содержащий реквизиты алгоритма подписи и открытого ключа
     * 
     * @return адаптер подписи
     * @throws Asn1ParseException
     *             в случае ошибки восстановления алгоритма подписи
     */
    public static SignatureAdapter createVerifierForCertificate(byte[] privateKey, Certificate certificate)
            throws Asn1ParseException {
        return new SigningAdapter(privateKey, certificate);
    }

    /**
     * Возвращает таблицу замены S-блоков из параметров ДСТУ.
     * 
     * @param digestParams
     *            параметры
     * 
     * @return таблицу замены S-блоков
     */
    public static SBox sboxFromDstuParams(DSTU4145Params digestParams) {
        SBox params;
        OctetStringValue data;

        // The encoded table packs two 4-bit entries per byte, so 8 rows of 16 entries take 64
        // bytes.
        if ((data = digestParams.getDke()) != null) {
            byte[] bytes = data.getBytes();
            byte[][] sbox = new byte[][] { new byte[16], new byte[16], new byte[16], new byte[16], new byte[16],
                    new byte[16], new byte[16], new byte[16] };
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 16; j++) {
                    // Even j reads the high nibble and odd j the low nibble of byte i*8+j/2; for
                    // i=1, j=5 that is the low nibble of byte 10. The mask discards sign bits left
                    // by shifting a negative byte.
                    byte b = (byte)((bytes[(i << 3) + (j >> 1)] >> ((~j & 0x1) << 2)));
                    b = (byte)(b & 0x0F);
                    sbox[i][j] = b;
                }
            }
            params = SBox.fromRows(sbox);
        } else {
            // Without a table in the parameters, the built-in SBox.sBox8 is used.
            params = SBox.sBox8;
        }
        return params;
    }

    /**
     * Возвращает таблицу замены S-блоков из параметров ГОСТ.
     * 
     * @param digestParams
     *            параметры
     * 
     * @return таблицу замены S-блоков
     */
    public static SBox sboxFromGostParams(DSTU4145Params2 digestParams) {
        SBox params;
        OctetStringValue data;

        // This format stores one entry per byte, row after row, so 8 rows of 16 need 128 bytes.
        // Values are copied without masking.
        if ((data = digestParams.getKeyEncParams()) != null) {
            byte[] bytes = data.getBytes();
            byte[][] sbox = new byte[][] { new byte[16], new byte[16], new byte[16], new byte[16], new byte[16],
                    new byte[16], new byte[16], new byte[16] };
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 16; j++) {
                    sbox[i][j] = bytes[(i << 4) + j];
                }
            }
            params = SBox.fromRows(sbox);
        } else {
            params = SBox.sBox8;
        }
        return params;
    }

    /**
     * Возвращает таблицу замены S-блоков из параметров алгоритма. <br>
     * 
     * @param signParams
     *            параметры алгоритма подписи
     * 
     * @return таблицу замены S-блоков
     * @throws Asn1ParseException
     *             если алгоритм хэширования не поддерживается
     */
    public static SBox sboxFromDigestParams(AlgorithmIdentifier signParams) throws Asn1ParseException {
        // The signature family is chosen by identifier prefix. The plain hash identifier is
        // accepted only without parameters, and then it gives the default table.
        if (signParams.getAlgorithm().startsWith(OidUA.PKI_DSTU4145_WITH_GOST3411)) {
            return sboxFromDstuParams(getDstuSignParams(signParams));
        } else if (signParams.getAlgorithm().startsWith(OidUA.PKI_GOST34310_WITH_GOST34311)) {
            return sboxFromGostParams(getGostSignParams(signParams));
        } else if (signParams.getAlgorithm().equals(OidUA.PKI_GOST3411)) {
            if (signParams.getParameters() == null) {
                return SBox.sBox8;
            }
            throw new Asn1ParseException("Unsupported digest params.");
        } else {
            throw new Asn1ParseException("Unsupported algorithm identifier.");
        }
    }

    /**
     * Возвращает параметры хэширования ДСТУ.
     * 
     * @param signParams
     *            параметры алгоритма подписи
     * 
     * @return параметры
     * @throws Asn1ParseException
     *             если алгоритм хэширования не поддерживается
     */
    public static DSTU4145Params getDstuSignParams(AlgorithmIdentifier signParams) throws Asn1ParseException {
        if (signParams.getAlgorithm().startsWith(OidUA.PKI_DSTU4145_WITH_GOST3411)) {
            TaggedEncodable paramsBytes = signParams.getParameters();
            // Parameters that are already decoded are cast directly; any other value is
            // re-decoded from its encoding first.
            if (paramsBytes instanceof DSTU4145Params) {
                return (DSTU4145Params)paramsBytes;
            }
            // Any decoding failure is reported as the same Asn1ParseException and the original
            // cause is dropped.
            try {
                return DSTU4145Params.getInstance(paramsBytes.encode());
            } catch (Exception e) {
                throw new Asn1ParseException("Invalid sign algorithm params");
            }
        }
        throw new Asn1ParseException("Unsupported algorithm params");
    }

    /**
     * Возвращает параметры хэширования ГОСТ.
     * 
     * @param signParams
     *            параметры алгоритма подписи
     * 
     * @return параметры
     * @throws Asn1ParseException
     *             если алгоритм хэширования не поддерживается
     */
    public static DSTU4145Params2 getGostSignParams(AlgorithmIdentifier signParams) throws Asn1ParseException {
        // Same pattern as getDstuSignParams, but for the GOST family: already-decoded parameters
        // are returned as they are, and anything else is decoded again.
        if (signParams.getAlgorithm().startsWith(OidUA.PKI_GOST34310_WITH_GOST34311)) {
            TaggedEncodable paramsData = signParams.getParameters();
            if (paramsData instanceof DSTU4145Params2) {
                return (DSTU4145Params2)paramsData;
            }
            try {
                return DSTU4145Params2.decode(paramsData.encode());
            } catch (Exception e) {
                throw new Asn1ParseException("Invalid sign algorithm params");
            }
        }
        throw new Asn1ParseException("Unsupported algorithm params");
    }

    /**
     * Возвращает параметры алгоритма цифровой подписи.
     * 
     * @param algorithm
     *            реквизиты подписи
     * 
     * @return параметры
     * @throws Asn1ParseException
     *             если алгоритм не поддерживается
     */
    @SneakyThrows
    public static SignParamsSpec toSignParamsSpec(AlgorithmIdentifier algorithm) {
        // @SneakyThrows lets the checked Asn1ParseException thrown below escape even though it is
        // not declared.
        if (algorithm.getAlgorithm().startsWith(OidUA.PKI_DSTU4145_WITH_GOST3411)) {
            DSTU4145Params signParams = getDstuSignParams(algorithm);
            DSTU4145ECParams curve = toCurveParams(algorithm.getAlgorithm(), signParams);

            return new DSTU4145ECSignParams(curve);
        } else if (algorithm.getAlgorithm().startsWith(OidUA.PKI_GOST34310_WITH_GOST34311)) {
            DSTU4145Params2 signParams = getGostSignParams(algorithm);
            Gost3410DomainParams params = toGostDomainParams(signParams);

            // The GOST spec is built from three of the domain values: modulus, order and
            // generator.
            return new SignParam(params.getModulus(), params.getOrder(), params.getGenerator());
        }
        throw new Asn1ParseException("Unsupported algorithm");
    }

    /**
     * Возвращает параметры кривой ДСТУ 4145 из параметров подписи DSTU.
     * 
     * @param digestAlg
     *            алгоритм хэширования
     * @param digestParams
     *            параметры
     * 
     * @return параметры кривой или <b>null</b>, если тип базиса не поддерживается
     * @throws Asn1ParseException
     *             если строка OID не задает корректных параметров кривой
     */
    public static DSTU4145ECParams toCurveParams(PolicyOid digestAlg, DSTU4145Params digestParams)
            throws Asn1ParseException {
        Asn1ChoiceValue curve;
        // A named curve is resolved through the registry by its dotted identifier string, and an
        // unknown identifier is an error. Otherwise explicit parameters follow.
        if ((curve = digestParams.getEcparams()).getValue() instanceof PolicyOid) {
            DSTU4145ECParams params;
            String value = ((PolicyOid)curve.getValue()).toString();
            if ((params = DSTU4145ParamsRegistry.getParamsByOid(value)) != null) {
                return params;
            }
            throw new Asn1ParseException("Unsupported DSTU params");
        }
        int coefficientA;
        byte[] order;
        byte[] coefficientB, basePoint;
        // Shape stays null when the field carries no basis. For a trinomial it becomes {m, k, 0},
        // for example {257, 12, 0}.
        int[] shape = null;
        ECBinary dstu4145params = (ECBinary)curve.getValue();
        coefficientA = dstu4145params.getCurveA().intValue();
        coefficientB = dstu4145params.getCurveB().getBytes();
        // toByteArray gives signed big-endian bytes, so an order with its top bit set gains a
        // leading zero byte.
        order = dstu4145params.getOrder().toByteArray();
        basePoint = dstu4145params.getBasePoint().getBytes();
        BinaryField field = dstu4145params.getPolynomial();
        int fieldDegree = field.getDegree().intValue();
        if (field.getBasis() != null) {
            if (field.getBasis().getValue() instanceof AsnInteger) {
                AsnInteger trinomial = (AsnInteger)field.getBasis().getValue();
                shape = new int[3];
                shape[0] = fieldDegree;
                shape[1] = trinomial.intValue();
            } else if (field.getBasis().getValue() instanceof Pentanomial) {
                Pentanomial pentanomial = (Pentanomial)field.getBasis().getValue();
                // Pentanomial shape is {m, k1, k2, k3, 0}, length 5, exponents falling as
                // createSignAlgorithm writes them back (l, j, k).
                shape = new int[5];
                shape[0] = fieldDegree;
                shape[1] = pentanomial.getL().intValue();
                shape[2] = pentanomial.getJ().intValue();
                shape[3] = pentanomial.getK().intValue();
            } else {
                // A basis of any other kind yields null rather than an exception.
                return null;
            }
        }

        // For these two exact identifiers, coefficient B and the base point are byte-reversed before
        // the curve is built.
        if (digestAlg.equals(OidUA.PKI_DSTU4145_PB_LE) || digestAlg.equals(OidUA.PKI_DSTU4145_ONB_LE)) {
            coefficientB = PKIXUtils.swap(coefficientB);
            basePoint = PKIXUtils.swap(basePoint);
        }

        DSTU4145ECParams params;
        // An identifier with the ONB_LE prefix builds the curve from the degree alone, and every
        // other identifier builds it from the polynomial shape.
        if (digestAlg.startsWith(OidUA.PKI_DSTU4145_ONB_LE)) {
            params = DSTU4145ECParams.getParams(fieldDegree, coefficientA, coefficientB, order, basePoint);
        } else {
            params = DSTU4145ECParams.getParams(shape, coefficientA, coefficientB, order, basePoint);
        }
        return params;
    }

    /**
     * Возвращает параметры алгоритма подписи ГОСТ Р 34.10.
     * 
     * @param digestParams
     *            параметры
     * 
     * @return параметры
     */
    public static Gost3410DomainParams toGostDomainParams(DSTU4145Params2 digestParams) {
        // Each value is passed as signed big-endian bytes from BigInteger.toByteArray.
        return Gost3410DomainParams.create(digestParams.getPrime().toByteArray(), digestParams.getSubgroupOrder().toByteArray(),
                digestParams.getCurveA().toByteArray());
    }

    /**
     * Extracts the raw key value from the BIT STRING. For DSTU keys the content is itself a DER
     * OCTET STRING, and for GOST keys it is an INTEGER. Keys of any other algorithm are returned
     * as the bit string bytes, unchanged.
     */
    private static byte[] encodePublicKey(PolicyOid alg, BitString pub) throws Asn1Exception {
        byte[] keyBytes = pub.getBytes();

        if (alg.startsWith(OidUA.PKI_DSTU4145_WITH_GOST3411)) {
            try {
                keyBytes = OctetStringValue.decode(keyBytes).getBytes();
            } catch (com.melrinia.util.DecodingException e) {
                throw new Asn1Exception("Invalid public key.");
            }
            // Only the two exact BE identifiers are reversed, which puts keys of both byte orders
            // into one order for the caller.
            if (alg.equals(OidUA.PKI_DSTU4145_PB_BE) || alg.equals(OidUA.PKI_DSTU4145_ONB_BE)) {
                keyBytes = PKIXUtils.swap(keyBytes);
            }
        } else if (alg.startsWith(OidUA.PKI_GOST34310_WITH_GOST34311)) {
            try {
                // The INTEGER comes back as signed big-endian bytes, which may start with a zero
                // byte.
                keyBytes = AsnInteger.decode(keyBytes).toByteArray();
            } catch (Exception e) {
                throw new Asn1Exception("Invalid public key.");
            }
        }
        return keyBytes;
    }

    /**
     * Возвращает открытый ключ цифровой подписи.
     * 
     * @param keyPair
     *            ключи
     * 
     * @return ключ
     */
    public static byte[] getPublicKeyBytes(SubjectPublicKeyInfo keyPair) throws Asn1Exception {
        // The identifier of the key info itself selects how the key bytes are unwrapped.
        return encodePublicKey(keyPair.getAlgorithmIdentifier().getAlgorithm(), keyPair.getSubjectPublicKey());
    }

    /**
     * Создает открытый ключ цифровой подписи
     * 
     * @param algorithm
     *            идентификатор алгоритма
     * @param curve
     *            параметры кривой
     * @param sbox
     *            таблица замены S-блоков
     * @param publicKey
     *            значение открытого ключа
     * 
     * @return ключ
     */
    public static SubjectPublicKeyInfo createPublicKey(PolicyOid algorithm, DSTU4145ECParams curve, SBox sbox,
            byte[] publicKey) {
        // Returns null parameters when curve or sbox is null, and the key info is still built with
        // them.
        AlgorithmIdentifier params = createSignAlgorithm(algorithm, curve, sbox);
        byte[] iitPublicKey = publicKey;
        PolicyOid iitAlgorithm = algorithm;
        // The outer test is on algorithm, but the inner tests and the else-if use
        // iitAlgorithm. Both refer to the same object.
        if (algorithm.startsWith(OidUA.PKI_DSTU4145_WITH_GOST3411)) {
            // Keys for LE identifiers are wrapped in their given order, while keys for any other
            // DSTU identifier are byte-reversed first, matching the reversal encodePublicKey
            // applies on reading BE keys.
            if (iitAlgorithm.startsWith(OidUA.PKI_DSTU4145_PB_LE) || iitAlgorithm.startsWith(OidUA.PKI_DSTU4145_ONB_LE)) {
                iitPublicKey = new OctetStringValue(iitPublicKey).encode();
            } else {
                iitPublicKey = new OctetStringValue(PKIXUtils.swap(iitPublicKey)).encode();
            }

        } else if (iitAlgorithm.equals(OidUA.PKI_GOST34310_WITH_GOST34311)) {
            // The GOST branch needs the exact family identifier, not just the prefix. Other
            // identifiers keep the raw bytes without any wrapping.
            iitPublicKey = new AsnInteger(PKIXUtils.swap(iitPublicKey)).encode();
        }
        // The key is stored as a BIT STRING with zero unused bits.
        return new SubjectPublicKeyInfo(params, new BitString(iitPublicKey, 0));

    }

    /**
     * Возвращает параметры алгоритма цифровой подписи.
     * 
     * @param algId
     *            идентификатор алгоритма
     * @param curve
     *            параметры кривой
     * @param sbox
     *            параметры хэширования
     * 
     * @return параметры или <b>null</b>, если заданы не все параметры
     */
    public static AlgorithmIdentifier createSignAlgorithm(PolicyOid algId, DSTU4145ECParams curve, SBox sbox) {
        if (curve == null || sbox == null) {
            return null;
        }
        // A null identifier falls back to gostHashParamsOid, which also selects byte reversal of
        // coefficient B and the base point below.
        if (algId == null) {
            algId = OidUA.PKI_DSTU4145_PB_LE;
        }
        byte[] coefficientB, basePoint;
        DSTU4145Params signParams;
        Asn1ChoiceValue dstuParams;
        // Packs the table the way sboxFromDstuParams unpacks it: even j goes to the high nibble
        // and odd j to the low one. Row 0 entries 0xA and 0x3 become byte 0 = 0xA3.
        byte[] sboxBytes = new byte[64];
        byte[][] sboxArray = sbox.toRows();
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 16; j++) {
                // Entries are assumed to be 0..15. A larger value would spill into the
                // neighbouring nibble.
                sboxBytes[(i << 3) + (j >> 1)] |= (sboxArray[i][j] << ((~j & 0x1) << 2));
            }
        }

        PolicyOid oid;
        // Curves present in the table are encoded by object identifier instead of explicit
        // parameters. The lookup relies on DSTU4145ECParams equality.
        if ((oid = (PolicyOid)oidByCurveParams.get(curve)) != null) {
            dstuParams = new Asn1ChoiceValue(oid);
        } else {
            coefficientB = curve.getB();
            basePoint = curve.getPc();
            // Exact LE identifiers reverse B and the base point, which mirrors toCurveParams so
            // that a round trip restores the original bytes.
            if (algId.equals(OidUA.PKI_DSTU4145_PB_LE) || algId.equals(OidUA.PKI_DSTU4145_ONB_LE)) {
                coefficientB = PKIXUtils.swap(coefficientB);
                basePoint = PKIXUtils.swap(basePoint);
            }

            int[] shape = curve.getF();
            Asn1ChoiceValue basis;
            // A shape of length 3 is written as a trinomial, and any other length is written as a
            // pentanomial.
            if (shape.length == 3) {
                basis = new Asn1ChoiceValue(new AsnInteger(shape[1]));
            } else {
                Pentanomial pentanomial = new Pentanomial(new AsnInteger(shape[3]), new AsnInteger(shape[2]),
                        new AsnInteger(shape[1]));
                basis = new Asn1ChoiceValue(pentanomial);
            }

            BinaryField fieldParams = new BinaryField(new AsnInteger(shape[0]), basis);
            // The order is read as unsigned: a 257-bit curve's order has its top bit set.
            ECBinary dstuP = new ECBinary(fieldParams, new AsnInteger(curve.getA()), new OctetStringValue(coefficientB),
                    new AsnInteger(new BigInteger(1, curve.getN())), new OctetStringValue(basePoint));
            dstuParams = new Asn1ChoiceValue(dstuP);
        }

        // The packed S-box table is written whether the curve is encoded by identifier or by
        // explicit values.
        signParams = new DSTU4145Params(dstuParams, new OctetStringValue(sboxBytes));

        AlgorithmIdentifier params = new AlgorithmIdentifier(algId);
        params.setParameters(signParams);

        return params;
    }

    /**
     * Адаптер для формирования цифровой подписи.
     */
    static final class SigningAdapter extends SignatureContext implements SignatureAdapter {

        /**
         * Holds a DSTU4145Signer or a DigitalSigner, depending on the algorithm family.
         */
        private Object signer;

        /**
         * The superclass first builds the hash engine and verifier from pub. After that, the
         * private key is bound to the curve or domain taken from pub's parameters, not from
         * signAlgorithm's.
         */
        private SigningAdapter(byte[] privateKey, AlgorithmIdentifier signAlgorithm, SubjectPublicKeyInfo pub) throws Asn1ParseException {
            super(signAlgorithm, pub);
            try {
                PKIXUtils.verifyNotNull(privateKey);
                if (engine == null) {
                    engine = new SeededRandomGenerator(new SecureRng());
                }
                if (signAlgorithm.getAlgorithm().startsWith(OidUA.PKI_DSTU4145_WITH_GOST3411)) {
                    DSTU4145Params signParams = SignatureAlgorithms.getDstuSignParams(pub.getAlgorithmIdentifier());
                    DSTU4145ECParams params = SignatureAlgorithms.toCurveParams(pub.getAlgorithmIdentifier().getAlgorithm(), signParams);

                    // The private key bytes are truncated to fit the curve parameters before the
                    // key object is built.
                    DSTU4145PrivateKey sourceKey = new DSTU4145PrivateKey(params, Utils.truncatePrivateKey(
                            privateKey, params));
                    DSTU4145Signer signEngine = new DSTU4145Signer();
                    signEngine.initForSigning(sourceKey, engine);
                    this.signer = signEngine;
                } else if (signAlgorithm.getAlgorithm().startsWith(OidUA.PKI_GOST34310_WITH_GOST34311)) {
                    DSTU4145Params2 signParams = SignatureAlgorithms.getGostSignParams(pub.getAlgorithmIdentifier());
                    Gost3410DomainParams params = SignatureAlgorithms.toGostDomainParams(signParams);

                    PrivateKey2 sourceKey = new PrivateKey2(params, Utils.truncatePrivateKey(privateKey,
                            params));
                    DigitalSigner signEngine = new DigitalSigner();
                    signEngine.initSign(sourceKey, engine);
                    this.signer = signEngine;
                } else {
                    throw new Asn1ParseException("Unsupported algorithm");
                }
            } catch (Asn1Exception e) {
                // Asn1Exception raised while reading parameters or key bytes is rethrown as
                // Asn1ParseException.
                throw new Asn1ParseException(e);
            }
        }

        /**
         * The signature algorithm is taken from the certificate and the public key from its body.
         * The certificate field is set only after the delegated constructor returns.
         */
        private SigningAdapter(byte[] privateKey, Certificate certificate) throws Asn1ParseException {
            this(privateKey, certificate.getAlgorithmIdentifier(), certificate.getInfo()
                    .getSubjectPublicKeyInfo());
            this.certificate = certificate;
        }

        @SneakyThrows
        public final byte[] sign(byte[] data) {
            byte[] signatureValue;
            // The hash engine set up by SignatureContext is the same instance used by verify. For
            // DSTU the digest is signed and the signature is then reversed, while for GOST the
            // digest is reversed before signing.
            if (algorithm == EngineKind.DSTU4145) {
                ((HashEngine)signEngine).update(data, 0, data.length);
                signatureValue = ((HashEngine)signEngine).digest();
                signatureValue = ((DSTU4145Signer)this.signer).generateSignature(signatureValue);
                signatureValue = PKIXUtils.swap(signatureValue);
            } else if (algorithm == EngineKind.GOST3410) {
                ((HashEngine)signEngine).update(data, 0, data.length);
                signatureValue = ((HashEngine)signEngine).digest();
                signatureValue = PKIXUtils.swap(signatureValue);
                signatureValue = ((DigitalSigner)this.signer).generateSignature(signatureValue);
            } else {
                throw new Asn1ParseException("Sign context does not inited.");
            }
            return signatureValue;
        }
    }

    /**
     * Адаптер для процедуры проверки цифровой подписи.
     */
    static class SignatureContext implements VerifyAdapter {

        /**
         * Set by the SignatureContext constructor from the algorithm prefix. A constructed context
         * therefore always has one of these values.
         */
        enum EngineKind {
            DSTU4145, GOST3410
        }

        /**
         * Despite its name, this holds the HashEngine that both sign and verify feed.
         */
        protected Object     signEngine    = null;
        private Object       verifyEngine;
        private AlgorithmIdentifier     signAlgorithm;
        private AlgorithmIdentifier     digestAlgorithm;
        private SubjectPublicKeyInfo  publicKey;
        protected EngineKind algorithm;
        protected Certificate certificate;

        /**
         * Builds the verification side from the public key's own parameters: the curve or domain,
         * the S-box table for hashing, and the decoded key. The algorithm kind comes from
         * signAlgorithm.
         */
        private SignatureContext(AlgorithmIdentifier signAlgorithm, SubjectPublicKeyInfo pub) throws Asn1ParseException {
            try {
                this.signAlgorithm = signAlgorithm;
                this.publicKey = pub;
                if (signAlgorithm.getAlgorithm().startsWith(OidUA.PKI_DSTU4145_WITH_GOST3411)) {
                    this.algorithm = EngineKind.DSTU4145;
                    this.digestAlgorithm = new AlgorithmIdentifier(OidUA.PKI_GOST3411);

                    DSTU4145Params signParams = SignatureAlgorithms.getDstuSignParams(pub.getAlgorithmIdentifier());
                    DSTU4145ECParams params = SignatureAlgorithms.toCurveParams(pub.getAlgorithmIdentifier().getAlgorithm(), signParams);
                    SBox sbox = SignatureAlgorithms.sboxFromDstuParams(signParams);

                    // The hash takes its S-box table from the key's own parameters, so a key
                    // without a table hashes with SBox.sBox8.
                    HashEngine hashEngine = new HashEngine(sbox);
                    hashEngine.init(new byte[32]);
                    this.signEngine = hashEngine;

                    byte[] publicKey = SignatureAlgorithms.getPublicKeyBytes(pub);
                    // encodePublicKey has already normalised the byte order. The key is reversed
                    // once more here before DSTU4145PublicKey receives it.
                    DSTU4145PublicKey verifyKey = new DSTU4145PublicKey(params, PKIXUtils.swap(publicKey));
                    DSTU4145Signer signEngine = new DSTU4145Signer();
                    signEngine.initForVerifying(verifyKey);
                    this.verifyEngine = signEngine;
                } else if (signAlgorithm.getAlgorithm().startsWith(OidUA.PKI_GOST34310_WITH_GOST34311)) {
                    this.algorithm = EngineKind.GOST3410;
                    this.digestAlgorithm = new AlgorithmIdentifier(OidUA.PKI_GOST3411);

                    DSTU4145Params2 signParams = SignatureAlgorithms.getGostSignParams(pub.getAlgorithmIdentifier());
                    Gost3410DomainParams params = SignatureAlgorithms.toGostDomainParams(signParams);
                    SBox sbox = SignatureAlgorithms.sboxFromGostParams(signParams);

                    HashEngine hashEngine = new HashEngine(sbox);
                    hashEngine.init(new byte[32]);
                    this.signEngine = hashEngine;

                    byte[] publicKey = SignatureAlgorithms.getPublicKeyBytes(pub);
                    // GOST keys are used in the form encodePublicKey returns, with no reversal.
                    PrecomputedVerifier verifyKey = new PrecomputedVerifier(params, publicKey);
                    DigitalSigner signEngine = new DigitalSigner();
                    signEngine.initVerify(verifyKey);
                    this.verifyEngine = signEngine;
                } else {
                    throw new Asn1ParseException("Unsupported algorithm");
                }
            } catch (Asn1Exception e) {
                throw new Asn1ParseException(e);
            }
        }

        @SneakyThrows
        public boolean verify(byte[] data, byte[] signature) {
            byte[] hash, signatureValue;
            // Mirrors sign: for DSTU the incoming signature is reversed, and for GOST the hash is
            // reversed, before the verifier checks them.
            if (algorithm == EngineKind.DSTU4145) {
                ((HashEngine)signEngine).update(data, 0, data.length);
                hash = ((HashEngine)signEngine).digest();
                signatureValue = PKIXUtils.swap(signature);
                return ((DSTU4145Signer)verifyEngine).verifySignature(hash, signatureValue);

            } else if (algorithm == EngineKind.GOST3410) {
                ((HashEngine)signEngine).update(data, 0, data.length);
                hash = ((HashEngine)signEngine).digest();
                hash = PKIXUtils.swap(hash);
                return ((DigitalSigner)verifyEngine).verifySignature(hash, signature);

            } else {
                throw new Asn1ParseException("Verify context does not inited.");
            }
        }

        public SubjectPublicKeyInfo getPublicKey() {
            return publicKey;
        }

        /**
         * True only for adapters built from a certificate.
         */
        public boolean hasCertificate() {
            if(this.certificate != null) return true;
            return false;
        }
        public Certificate getCertificate(){
            return this.certificate;
        }
        public AlgorithmIdentifier getSignatureAlgorithm() {
            return this.signAlgorithm;
        }

        /**
         * For both families this is the hash identifier without parameters.
         */
        public AlgorithmIdentifier getDigestAlgorithm() {
            return this.digestAlgorithm;
        }
    }
}
