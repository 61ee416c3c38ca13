package com.melrinia.security.file.iit;

import com.melrinia.security.core.SBox;
import com.melrinia.security.gepard.SignParam;
import com.melrinia.security.gepard.SignParamsSpec;
import com.melrinia.security.pkix.crypto.SignatureAdapter;
import com.melrinia.security.pkix.crypto.VerifyAdapter;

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

    private static SignatureEngine        engine         = null;
    private static final Map              oidByCurveParams;

    static {
        oidByCurveParams = new HashMap();
        oidByCurveParams.put(BinaryCurve.ID_1, OidRegistry.gostSignKeyOid);
        oidByCurveParams.put(BinaryCurve.ID_2, OidRegistry.gostKeyAgreementOid);
        oidByCurveParams.put(BinaryCurve.ID_3, OidRegistry.gostCipherOid);
        oidByCurveParams.put(BinaryCurve.ID_4, OidRegistry.gostMacOid);
        oidByCurveParams.put(BinaryCurve.ID_5, OidRegistry.gostKeyWrapOid);
        oidByCurveParams.put(BinaryCurve.ID_6, OidRegistry.gostEncryptOid);
        oidByCurveParams.put(BinaryCurve.ID_7, OidRegistry.gostCurveOid);
        oidByCurveParams.put(BinaryCurve.ID_8, OidRegistry.gostAgreementOid);
        oidByCurveParams.put(BinaryCurve.ID_9, OidRegistry.gostWrapOid);
        oidByCurveParams.put(BinaryCurve.ID_10, OidRegistry.gostCurveParamsOid);
        oidByCurveParams.put(BinaryCurve.ID_11, OidRegistry.gostSignVariantOid);
        oidByCurveParams.put(BinaryCurve.ID_12, OidRegistry.gostPublicKeyOid);
        oidByCurveParams.put(BinaryCurve.ID_13, OidRegistry.gostPrivateKeyOid);
        oidByCurveParams.put(BinaryCurve.ID_14, OidRegistry.gostSubjectKeyOid);
        oidByCurveParams.put(BinaryCurve.ID_15, OidRegistry.gostExtensionOid);
    }

    /**
     * Создает адаптер формирования цифровой подписи.
     * 
     * @param publicKey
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
    public static SignatureAdapter createVerifier(byte[] publicKey, AlgorithmId signAlgorithm, KeyPairData pub)
            throws Asn1ParseException {
        return new SigningAdapter(publicKey, signAlgorithm, pub);
    }

    /**
     * Создает адаптер формирования цифровой подписи.
     * 
     * @param publicKey
     *            закрытый ключ подписи
     * @param certificate
     *            сертификат, содержащий реквизиты алгоритма подписи и открытого ключа
     * 
     * @return адаптер подписи
     * @throws Asn1ParseException
     *             в случае ошибки восстановления алгоритма подписи
     */
    public static SignatureAdapter createVerifierForCertificate(byte[] publicKey, SignCertificate certificate)
            throws Asn1ParseException {
        return new SigningAdapter(publicKey, certificate);
    }

    /**
     * Возвращает таблицу замены S-блоков из параметров ДСТУ.
     * 
     * @param digestParams
     *            параметры
     * 
     * @return таблицу замены S-блоков
     */
    public static SBox sboxFromDstuParams(DstuSignParams digestParams) {
        SBox params;
        ByteString data;

        if ((data = digestParams.getSbox()) != null) {
            byte[] bytes = data.getData();
            byte[][] sbox = new byte[][] { new byte[16], new byte[16], new byte[16], new byte[16], new byte[16],
                    new byte[16], new byte[16], new byte[16] };
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 16; j++) {
                    byte b = (byte)((bytes[(i << 3) + (j >> 1)] >> ((~j & 0x1) << 2)));
                    b = (byte)(b & 0x0F);
                    sbox[i][j] = b;
                }
            }
            params = SBox.fromRows(sbox);
        } else {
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
    public static SBox sboxFromGostParams(GostSignParams digestParams) {
        SBox params;
        ByteString data;

        if ((data = digestParams.getSbox()) != null) {
            byte[] bytes = data.getData();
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
    public static SBox sboxFromDigestParams(AlgorithmId signParams) throws Asn1ParseException {
        // The matches() tests are tried in this order, and only afterwards is the exact digest
        // identifier compared with equals(), so an identifier that satisfies an earlier test never
        // reaches the later branches.
        if (signParams.getOid().startsWith(OidRegistry.gostSignParamsOid)) {
            return sboxFromDstuParams(getDstuSignParams(signParams));
        } else if (signParams.getOid().startsWith(OidRegistry.gostSignatureOid)) {
            return sboxFromGostParams(getGostSignParams(signParams));
        } else if (signParams.getOid().equals(OidRegistry.gostSignOid)) {
            // The bare digest identifier is accepted only when it has no parameters, which yields
            // the empty table; any parameters under it are rejected.
            if (signParams.getParams() == null) {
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
    public static DstuSignParams getDstuSignParams(AlgorithmId signParams) throws Asn1ParseException {
        if (signParams.getOid().startsWith(OidRegistry.gostSignParamsOid)) {
            Asn1Codec value;
            Encodable paramsBytes = signParams.getParams();
            // Parameters that are already an Asn1Codec are cast directly; any other Encodable is
            // re-decoded through the codec core first.
            if (paramsBytes instanceof Asn1Codec) {
                value = (Asn1Codec)paramsBytes;
            } else {
                try {
                    value = Asn1Codec.fromCore(Asn1Codec.CodecCore.decode(paramsBytes));
                } catch (DecodingException e) {
                    throw new Asn1ParseException("Invalid sign algorithm params");
                }
            }
            try {
                return (DstuSignParams)value.cast(DstuSignParams.TYPE);
            } catch (DecodingException e) {
                throw new Asn1ParseException(e.getMessage());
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
    public static GostSignParams getGostSignParams(AlgorithmId signParams) throws Asn1ParseException {
        if (signParams.getOid().startsWith(OidRegistry.gostSignatureOid)) {
            Encodable value;
            Asn1Codec paramsBytes = null;
            Encodable paramsData = signParams.getParams();
            if (paramsData instanceof Asn1Codec) {
                paramsBytes = (Asn1Codec)paramsData;
            } else if (paramsData instanceof GostSignParams) {
                return (GostSignParams)paramsData;
            } else {
                try {
                    paramsBytes = Asn1Codec.fromCore(Asn1Codec.CodecCore.decode(paramsData));
                } catch (DecodingException e) {
                    throw new Asn1ParseException("Invalid sign algorithm params");
                }
            }
            try {
                value = paramsBytes.cast(GostSignParams.TYPE);
                return (GostSignParams)value;
            } catch (DecodingException e) {
                throw new Asn1ParseException(e.getMessage());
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
    public static SignParamsSpec toSignParamsSpec(AlgorithmId algorithm) {
        if (algorithm.getOid().startsWith(OidRegistry.gostSignParamsOid)) {
            DstuSignParams signParams = getDstuSignParams(algorithm);
            BinaryCurve curve = toCurveParams(algorithm.getOid(), signParams);

            return new Dstu4145ParamsSpec(curve);
        } else if (algorithm.getOid().startsWith(OidRegistry.gostSignatureOid)) {
            GostSignParams signParams = getGostSignParams(algorithm);
            GostDomainParams params = toGostDomainParams(signParams);

            return new SignParam(params.getP(), params.getQ(), params.getA());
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
    public static BinaryCurve toCurveParams(ObjectIdentifier digestAlg, DstuSignParams digestParams)
            throws Asn1ParseException {
        ChoiceValue curve;
        // A curve given as an object identifier is looked up by its string form in the named-curve
        // registry; otherwise the choice holds explicit DstuParams.
        if ((curve = digestParams.getParams()).getTag() == ObjectIdentifier.TAG) {
            BinaryCurve params;
            String value = ((ObjectIdentifier)curve.getValue()).toString();
            if ((params = DstuCurveRegistry.find(value)) != null) {
                return params;
            }
            throw new Asn1ParseException("Unsupported DSTU params");
        }
        int order;
        byte[] cofactor;
        byte[] coeffA, generatorY;
        int[] shape = null;
        DstuParams dstu4145params = (DstuParams)curve.getValue();
        order = dstu4145params.getSize().intValue();
        coeffA = dstu4145params.getA().getData();
        cofactor = dstu4145params.getQ().toByteArray();
        generatorY = dstu4145params.getB().getData();
        FieldParams field = dstu4145params.getField();
        int fieldDegree = field.getM().intValue();
        // Without a basis, shape stays null and only the field degree describes the field.
        if (field.getBasis() != null) {
            if (field.getBasis().getTag() == KeyAlgorithm.TAG) {
                KeyAlgorithm trinomial = (KeyAlgorithm)field.getBasis().getValue();
                // Trinomial shape is {m, k, 0}, length 3; the length is what createSignAlgorithm
                // later tests to tell trinomial from pentanomial.
                shape = new int[3];
                shape[0] = fieldDegree;
                shape[1] = trinomial.intValue();
            } else if (field.getBasis().getTag() == PentanomialBasis.TAG) {
                PentanomialBasis pentanomial = (PentanomialBasis)field.getBasis().getValue();
                // Pentanomial shape is {m, k1, k2, k3, 0}, length 5.
                shape = new int[5];
                shape[0] = fieldDegree;
                shape[1] = pentanomial.getK1().intValue();
                shape[2] = pentanomial.getK2().intValue();
                shape[3] = pentanomial.getK3().intValue();
            } else {
                // An unknown basis tag returns null rather than throwing, so callers must handle a
                // null curve.
                return null;
            }
        }

        // For these two exact identifiers, coefficient A and the B value are byte-reversed before
        // the curve is built.
        if (digestAlg.equals(OidRegistry.gostHashParamsOid) || digestAlg.equals(OidRegistry.gostHashOid)) {
            coeffA = HashUtils.reverse(coeffA);
            generatorY = HashUtils.reverse(generatorY);
        }

        BinaryCurve params;
        // Identifiers matching this one build the curve from the field degree alone; all others
        // use the basis shape, which may be null.
        if (digestAlg.startsWith(OidRegistry.gostHashOid)) {
            params = BinaryCurve.create(fieldDegree, order, coeffA, cofactor, generatorY);
        } else {
            params = BinaryCurve.create(shape, order, coeffA, cofactor, generatorY);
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
    public static GostDomainParams toGostDomainParams(GostSignParams digestParams) {
        // The P, Q and A values are passed as BigInteger.toByteArray() output, which is big-endian
        // two's complement and may carry a leading zero byte.
        return GostDomainParams.of(digestParams.getP().toByteArray(), digestParams.getQ().toByteArray(),
                digestParams.getA().toByteArray());
    }

    /**
     * Turns the raw bit-string contents into plain key bytes. For the DSTU family it unwraps an
     * octet string, then reverses the bytes for two exact identifiers. For the GOST family it
     * decodes an integer. Any other algorithm returns the bytes unchanged.
     */
    private static byte[] encodePublicKey(ObjectIdentifier alg, BitString pub) throws Asn1Exception {
        byte[] keyBytes = pub.getBytes();

        if (alg.startsWith(OidRegistry.gostSignParamsOid)) {
            try {
                keyBytes = ByteString.of(keyBytes).getData();
            } catch (DecodingException e) {
                throw new Asn1Exception("Invalid public key.");
            }
            if (alg.equals(OidRegistry.gostDigestOid) || alg.equals(OidRegistry.gostSignHashOid)) {
                keyBytes = HashUtils.reverse(keyBytes);
            }
        } else if (alg.startsWith(OidRegistry.gostSignatureOid)) {
            try {
                keyBytes = KeyAlgorithm.decode(keyBytes).toByteArray();
            } catch (DecodingException e) {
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
    public static byte[] getPublicKeyBytes(KeyPairData keyPair) throws Asn1Exception {
        return encodePublicKey(keyPair.getAlgorithm().getOid(), keyPair.getKeyBits());
    }

    /**
     * Создает открытый ключ цифровой подписи
     * 
     * @param hashAlgorithm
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
    public static KeyPairData createPublicKey(ObjectIdentifier hashAlgorithm, BinaryCurve curve, SBox sbox,
            byte[] publicKey) {
        // params is null when curve or sbox is null, and the key is then built with null algorithm
        // parameters.
        AlgorithmId params = createSignAlgorithm(hashAlgorithm, curve, sbox);
        byte[] iitPublicKey = publicKey;
        ObjectIdentifier iitHashAlgorithm = hashAlgorithm;
        // The outer test is on hashAlgorithm, but the inner tests and the else-if use
        // iitHashAlgorithm. Both refer to the same object.
        if (hashAlgorithm.startsWith(OidRegistry.gostSignParamsOid)) {
            if (iitHashAlgorithm.startsWith(OidRegistry.gostHashParamsOid) || iitHashAlgorithm.startsWith(OidRegistry.gostHashOid)) {
                iitPublicKey = new ByteString(iitPublicKey).getEncoded();
            } else {
                iitPublicKey = new ByteString(HashUtils.reverse(iitPublicKey)).getEncoded();
            }

        } else if (iitHashAlgorithm.equals(OidRegistry.gostSignatureOid)) {
            iitPublicKey = new KeyAlgorithm(HashUtils.reverse(iitPublicKey)).getEncoded();
        }
        return new KeyPairData(params, new BitString(iitPublicKey, 0));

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
    public static AlgorithmId createSignAlgorithm(ObjectIdentifier algId, BinaryCurve curve, SBox sbox) {
        // Both curve and sbox are required; a missing one yields null, not an exception.
        if (curve == null || sbox == null) {
            return null;
        }
        // A null identifier falls back to gostHashParamsOid, which also selects byte reversal of
        // the generator values below.
        if (algId == null) {
            algId = OidRegistry.gostHashParamsOid;
        }
        byte[] generatorX, generatorY;
        DstuSignParams signParams;
        ChoiceValue dstuParams;
        // This packs the 8×16 table back into 64 bytes, the inverse of sboxFromDstuParams. The
        // array starts zeroed, so OR-ing nibbles is enough. Each entry is expected in 0..15; a
        // larger value would spill into the neighbouring nibble.
        byte[] sboxBytes = new byte[64];
        byte[][] sboxArray = sbox.getRows();
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 16; j++) {
                sboxBytes[(i << 3) + (j >> 1)] |= (sboxArray[i][j] << ((~j & 0x1) << 2));
            }
        }

        ObjectIdentifier oid;
        // Curves present in the table are encoded by object identifier instead of explicit
        // parameters. The lookup relies on BinaryCurve equality.
        if ((oid = (ObjectIdentifier)oidByCurveParams.get(curve)) != null) {
            dstuParams = new ChoiceValue(oid);
        } else {
            generatorX = curve.getGeneratorX();
            generatorY = curve.getGeneratorY();
            if (algId.equals(OidRegistry.gostHashParamsOid) || algId.equals(OidRegistry.gostHashOid)) {
                generatorX = HashUtils.reverse(generatorX);
                generatorY = HashUtils.reverse(generatorY);
            }

            int[] shape = curve.getShape();
            ChoiceValue basis;
            // A length of 3 means trinomial. Any other length is read as a pentanomial, with its
            // terms passed in the order shape[3], shape[2], shape[1].
            if (shape.length == 3) {
                basis = new ChoiceValue(new KeyAlgorithm(shape[1]));
            } else {
                PentanomialBasis pentanomial = new PentanomialBasis(new KeyAlgorithm(shape[3]), new KeyAlgorithm(shape[2]),
                        new KeyAlgorithm(shape[1]));
                basis = new ChoiceValue(pentanomial);
            }

            FieldParams fieldParams = new FieldParams(new KeyAlgorithm(shape[0]), basis);
            DstuParams dstuP = new DstuParams(fieldParams, new KeyAlgorithm(curve.getCofactor()), new ByteString(generatorX),
                    new KeyAlgorithm(new BigInteger(curve.getOrder())), new ByteString(generatorY));
            dstuParams = new ChoiceValue(dstuP);
        }

        signParams = new DstuSignParams(dstuParams, new ByteString(sboxBytes));

        AlgorithmId params = new AlgorithmId(algId);
        params.setParams(signParams);

        return params;
    }

    /**
     * Адаптер для формирования цифровой подписи.
     */
    static final class SigningAdapter extends SignatureContext implements SignatureAdapter {

        private Object signer;

        /**
         * The super constructor sets up the hash and verify engines from the public key before the
         * signing key is prepared here.
         */
        private SigningAdapter(byte[] privateKey, AlgorithmId signAlgorithm, KeyPairData pub) throws Asn1ParseException {
            super(signAlgorithm, pub);
            try {
                HashUtils.checkAll(privateKey);
                if (engine == null) {
                    engine = new SignatureEngine(new EngineSource());
                }
                if (signAlgorithm.getOid().startsWith(OidRegistry.gostSignParamsOid)) {
                    DstuSignParams signParams = SignatureAlgorithms.getDstuSignParams(pub.getAlgorithm());
                    BinaryCurve params = SignatureAlgorithms.toCurveParams(pub.getAlgorithm().getOid(), signParams);

                    // The private key has its high bits cleared against the curve parameters
                    // before use.
                    PublicKeyRequest sourceKey = new PublicKeyRequest(params, BitStringCodec.clearHighBits(
                            privateKey, params));
                    DstuSigner signEngine = new DstuSigner();
                    signEngine.init(sourceKey, engine);
                    this.signer = signEngine;
                } else if (signAlgorithm.getOid().startsWith(OidRegistry.gostSignatureOid)) {
                    GostSignParams signParams = SignatureAlgorithms.getGostSignParams(pub.getAlgorithm());
                    GostDomainParams params = SignatureAlgorithms.toGostDomainParams(signParams);

                    // The GOST private key is reduced using the domain parameters before use.
                    GostKeyRequest sourceKey = new GostKeyRequest(params, BitStringCodec.modReduce(privateKey,
                            params));
                    GostSigner signEngine = new GostSigner();
                    signEngine.init(sourceKey, engine);
                    this.signer = signEngine;
                } else {
                    throw new Asn1ParseException("Unsupported algorithm");
                }
            } catch (Asn1Exception e) {
                throw new Asn1ParseException(e);
            }
        }

        private SigningAdapter(byte[] privateKey, SignCertificate certificate) throws Asn1ParseException {
            this(privateKey, certificate.getCertificateInfo().getSignatureAlgorithm(), certificate.getCertificateInfo()
                    .getKeyPair());
            // certificate can be set only after this() returns, because Java requires the
            // delegating call to come first.
            this.certificate = certificate;
        }

        /**
         * The hash state held in signEngine is shared with verify() on the same object.
         */
        @SneakyThrows
        public final byte[] sign(byte[] data) {
            byte[] signatureValue;
            // For DSTU, the digest is signed as produced and only the signature is byte-reversed.
            // Example: a 64-byte signature is emitted last byte first.
            if (algorithm == EngineKind.DSTU4145) {
                ((HashEngine)signEngine).update(data, 0, data.length);
                signatureValue = ((HashEngine)signEngine).digest();
                signatureValue = ((DstuSigner)this.signer).sign(signatureValue);
                signatureValue = HashUtils.reverse(signatureValue);
            } else if (algorithm == EngineKind.GOST3410) {
                ((HashEngine)signEngine).update(data, 0, data.length);
                signatureValue = ((HashEngine)signEngine).digest();
                signatureValue = HashUtils.reverse(signatureValue);
                signatureValue = ((GostSigner)this.signer).sign(signatureValue);
                signatureValue = HashUtils.reverse(signatureValue);
            } else {
                // Unreachable after a successful constructor, since it always sets algorithm or
                // throws.
                throw new Asn1ParseException("Sign context does not inited.");
            }
            return signatureValue;
        }
    }

    /**
     * Адаптер для процедуры проверки цифровой подписи.
     */
    static class SignatureContext implements VerifyAdapter {

        enum EngineKind {
            DSTU4145, GOST3410
        }

        protected Object     signEngine    = null;
        private Object       verifyEngine;
        private AlgorithmId     signAlgorithm;
        private AlgorithmId     digestAlgorithm;
        private KeyPairData  publicKey;
        protected EngineKind algorithm;
        protected SignCertificate certificate;

        private SignatureContext(AlgorithmId signAlgorithm, KeyPairData pub) throws Asn1ParseException {
            try {
                this.signAlgorithm = signAlgorithm;
                this.publicKey = pub;
                if (signAlgorithm.getOid().startsWith(OidRegistry.gostSignParamsOid)) {
                    this.algorithm = EngineKind.DSTU4145;
                    // Both families report the same digest identifier.
                    this.digestAlgorithm = new AlgorithmId(OidRegistry.gostSignOid);

                    DstuSignParams signParams = SignatureAlgorithms.getDstuSignParams(pub.getAlgorithm());
                    BinaryCurve params = SignatureAlgorithms.toCurveParams(pub.getAlgorithm().getOid(), signParams);
                    SBox sbox = SignatureAlgorithms.sboxFromDstuParams(signParams);

                    // The hash takes its S-box table from the key's own parameters, so a key
                    // without a table hashes with SBox.sBox8.
                    HashEngine hashEngine = new HashEngine(sbox);
                    hashEngine.init(new byte[32]);
                    this.signEngine = hashEngine;

                    byte[] publicKey = SignatureAlgorithms.getPublicKeyBytes(pub);
                    // The unwrapped DSTU key is byte-reversed once more before being given to the
                    // verify key.
                    DstuVerifyKey verifyKey = new DstuVerifyKey(params, HashUtils.reverse(publicKey));
                    DstuSigner signEngine = new DstuSigner();
                    signEngine.init(verifyKey);
                    this.verifyEngine = signEngine;
                } else if (signAlgorithm.getOid().startsWith(OidRegistry.gostSignatureOid)) {
                    this.algorithm = EngineKind.GOST3410;
                    this.digestAlgorithm = new AlgorithmId(OidRegistry.gostSignOid);

                    GostSignParams signParams = SignatureAlgorithms.getGostSignParams(pub.getAlgorithm());
                    GostDomainParams params = SignatureAlgorithms.toGostDomainParams(signParams);
                    SBox sbox = SignatureAlgorithms.sboxFromGostParams(signParams);

                    HashEngine hashEngine = new HashEngine(sbox);
                    hashEngine.init(new byte[32]);
                    this.signEngine = hashEngine;

                    byte[] publicKey = SignatureAlgorithms.getPublicKeyBytes(pub);
                    GostVerifyKey verifyKey = new GostVerifyKey(params, publicKey);
                    GostSigner signEngine = new GostSigner();
                    signEngine.init(verifyKey);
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
            if (algorithm == EngineKind.DSTU4145) {
                ((HashEngine)signEngine).update(data, 0, data.length);
                hash = ((HashEngine)signEngine).digest();
                // These steps mirror sign(). DSTU reverses the incoming signature; GOST reverses
                // the hash and passes the signature as given.
                signatureValue = HashUtils.reverse(signature);
                return ((DstuSigner)verifyEngine).verify(hash, signatureValue);

            } else if (algorithm == EngineKind.GOST3410) {
                ((HashEngine)signEngine).update(data, 0, data.length);
                hash = ((HashEngine)signEngine).digest();
                hash = HashUtils.reverse(hash);
                return ((GostSigner)verifyEngine).verify(hash, signature);

            } else {
                // Unreachable after a successful constructor, for the same reason as in sign().
                throw new Asn1ParseException("Verify context does not inited.");
            }
        }

        public KeyPairData getPublicKey() {
            return publicKey;
        }

        /**
         * Certificate is non-null only when the adapter was built from a certificate.
         */
        public boolean hasCertificate() {
            if(this.certificate != null) return true;
            return false;
        }
        public SignCertificate getCertificate(){
            return this.certificate;
        }
        public AlgorithmId getSignatureAlgorithm() {
            return this.signAlgorithm;
        }

        public AlgorithmId getDigestAlgorithm() {
            return this.digestAlgorithm;
        }
    }
}
