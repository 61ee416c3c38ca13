/*
 * Turns ASN.1 algorithm identifiers and public key info for DSTU 4145 and GOST 34.10 keys into
 * values the crypto code can use: a curve or domain, an 8x16 table for the hash, and public key
 * bytes. buildAlgorithmId goes the other way, turning a curve and table into a DSTU identifier.
 * Dstu4145Verifier ties these together: from a certificate's key info it decodes the params,
 * builds the domain, sets up a HashEngine with the table and creates a signature verifier. Each
 * verify call then hashes the message and checks the signature. Checked exceptions leave
 * undeclared methods through the rethrow helpers.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.security.core.HashEngine;
import com.melrinia.security.core.SBox;

import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.OctetStringValue;

import com.melrinia.security.pkix.crypto.VerifyAdapter;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public final class Dstu4145Utils {

    /**
     * Maps each named curve to its OID, so buildAlgorithmId can reference a known curve by OID
     * alone instead of writing out its parameters.
     */
    private static final Map paramsByOid;

    static {
        paramsByOid = new HashMap();
        paramsByOid.put(BinaryEcCurve.curve163, OidConstants.curve163Oid);
        paramsByOid.put(BinaryEcCurve.curve167, OidConstants.curve167Oid);
        paramsByOid.put(BinaryEcCurve.curve173, OidConstants.curve173Oid);
        paramsByOid.put(BinaryEcCurve.curve179, OidConstants.curve179Oid);
        paramsByOid.put(BinaryEcCurve.curve191, OidConstants.curve191Oid);
        paramsByOid.put(BinaryEcCurve.curve233, OidConstants.curve233Oid);
        paramsByOid.put(BinaryEcCurve.curve257, OidConstants.curve257Oid);
        paramsByOid.put(BinaryEcCurve.curve307, OidConstants.curve307Oid);
        paramsByOid.put(BinaryEcCurve.curve367, OidConstants.curve367Oid);
        paramsByOid.put(BinaryEcCurve.curve431, OidConstants.curve431Oid);
        paramsByOid.put(BinaryEcCurve.curve173Ext, OidConstants.curve173ExtOid);
        paramsByOid.put(BinaryEcCurve.curve179Ext, OidConstants.curve179ExtOid);
        paramsByOid.put(BinaryEcCurve.curve191Ext, OidConstants.curve191ExtOid);
        paramsByOid.put(BinaryEcCurve.curve233Ext, OidConstants.curve233ExtOid);
        paramsByOid.put(BinaryEcCurve.curve431Ext, OidConstants.curve431ExtOid);
    }

    /**
     * The byte argument only selects the package-visible constructor.
     */
    public static VerifyAdapter createVerifier(Certificate cert) throws TokenException {
        return new Dstu4145Verifier(cert, (byte) 0);
    }

    /**
     * Unpacks the 8x16 nibble table stored in the params.
     *
     * @param params the DSTU 4145 algorithm params.
     * @return the unpacked table
     */
    public static SBox getPointBits(DstuKeyParams params) {
        // Absent octets yield SBox.EMPTY.
        OctetStringValue points = params.getPointOctets();
        SBox output = SBox.EMPTY;
        if (points != null) {
            byte[] p = points.getBytes();
            byte[][] blocks = new byte[][]{
                    new byte[16], new byte[16], new byte[16], new byte[16], new byte[16], new byte[16], new byte[16], new byte[16]
            };
            // Each byte packs two 4-bit entries, high nibble first: row i, entry j comes from byte
            // 8i + j/2, shifted by 4 for even j and by 0 for odd j, then masked. Entry 3 of row 1
            // is the low nibble of byte 9, and the source must hold at least 64 bytes.
            for (int i = 0; i < 8; ++i) {
                for (int j = 0; j < 16; ++j) {
                    blocks[i][j] = (byte) (p[(i << 3) + (j >> 1)] >> ((~j & 1) << 2) & 0x0F);
                }
            }
            output = SBox.fromRows(blocks);
        }
        return output;
    }

    /**
     * Reads the 8x16 table stored in the GOST 34.10 params.
     *
     * @param params the GOST 34.10 algorithm params.
     * @return the table
     */
    public static SBox getGostPointBits(GostKeyParams params) {
        OctetStringValue points = params.getPointOctets();
        SBox output = SBox.EMPTY;
        if (points != null) {
            byte[] p = points.getBytes();
            byte[][] blocks = new byte[][]{
                    new byte[16], new byte[16], new byte[16], new byte[16], new byte[16], new byte[16], new byte[16], new byte[16]
            };
            // Here each byte is one whole entry: row i, entry j is byte 16i + j, with no masking,
            // so at least 128 bytes are needed.
            for (int i = 0; i < 8; ++i) {
                for (int j = 0; j < 16; ++j) {
                    blocks[i][j] = p[(i << 4) + j];
                }
            }
            output = SBox.fromRows(blocks);
        }
        return output;
    }

    /**
     * Returns the result of examination of the algorithm digest parameters and
     * its returning.
     *
     * @param algId the digest algorithm identifier to be checked.
     * @return the digest table.
     * @throws TokenException if algId unsupported.
     */
    public static SBox getDigestParams(AlgorithmIdentifier algId) {
        try {
            // DSTU params yield their unpacked nibble table and GOST params their byte table. The
            // bare digest OID yields SBox.EMPTY only when it has no parameters, and anything else
            // throws.
            if (algId.getAlgorithm().isUnder(OidConstants.dstu4145Oid)) {
                return getPointBits(getDstuParams(algId));
            } else if (algId.getAlgorithm().isUnder(OidConstants.gost3410Oid)) {
                return getGostPointBits(getGostParams(algId));
            } else if (algId.getAlgorithm().equals(OidConstants.digestOid)) {
                if (algId.getParameters() != null) {
                    throw new TokenException("Unsupported digest params.");
                } else {
                    return SBox.EMPTY;
                }
            } else {
                throw new TokenException("Unsupported algorithm identifier.");
            }
        } catch (Throwable e) {
            // rethrow passes any Throwable out unchanged, so the checked TokenException can leave
            // this method without a throws clause.
            throw rethrow(e);
        }
    }

    public static DstuKeyParams getDstuParams(AlgorithmIdentifier algId) {
        try {
            if (algId.getAlgorithm().isUnder(OidConstants.dstu4145Oid)) {
                // The parameters arrive either as an AnyValue ready to decode, or as another
                // encodable that is first parsed into one; either failure becomes a
                // TokenException.
                TaggedEncodable param = algId.getParameters();
                AnyValue any;
                if (param instanceof AnyValue) {
                    any = (AnyValue) param;
                } else {
                    try {
                        any = AnyValue.fromParser(AnyValue.Asn1ParamsParser.parse(param));
                    } catch (DecodingException ex) {
                        throw new TokenException("Invalid sign algorithm params");
                    }
                }
                try {
                    return any.decode(DstuKeyParams.PARSER);
                } catch (DecodingException ox) {
                    throw new TokenException(ox.getMessage());
                }
            } else {
                throw new TokenException("Unsupported algorithm params");
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public static GostKeyParams getGostParams(AlgorithmIdentifier algId) throws TokenException {
        if (algId.getAlgorithm().isUnder(OidConstants.gost3410Oid)) {
            TaggedEncodable param = algId.getParameters();

            AnyValue any;
            if (param instanceof AnyValue) {
                any = (AnyValue) param;
            } else {
                // GostKeyParams that are already decoded are returned directly, with no parse.
                if (param instanceof GostKeyParams) {
                    return (GostKeyParams) param;
                }

                try {
                    any = AnyValue.fromParser(AnyValue.Asn1ParamsParser.parse(param));
                } catch (DecodingException ex) {
                    throw new TokenException("Invalid sign algorithm params");
                }
            }

            try {
                return any.decode(GostKeyParams.PARSER);
            } catch (DecodingException ox) {
                throw new TokenException(ox.getMessage());
            }
        } else {
            throw new TokenException("Unsupported algorithm params");
        }
    }

    public static DomainParams toGostPointValue(GostKeyParams params) {
        // BigInteger.toByteArray gives big-endian two's-complement bytes, which can carry a
        // leading zero byte.
        return DomainParams.create(params.getModulus().toByteArray(), params.getOrder().toByteArray(), params.getGenerator().toByteArray());
    }

    /**
     * Converts parsed params to the DSTU 4145 domain params which can be used
     * in calculations.
     *
     * @param params the algorithm params.
     * @return built domain params.
     */
    public static BinaryEcCurve getDomainParams(PolicyOid keyAlgorithm, DstuKeyParams params) {
        try {
            BinaryEcCurve field;

            EncodedWrapper paramsWrapper = (EncodedWrapper) params.getParameters();
            // Named-curve form: the content is an OID looked up in CurveRegistry, and an unknown
            // one throws.
            if (paramsWrapper.getAlgorithm() == PolicyOid.dstuParamsOid) {
                PolicyOid paramID = (PolicyOid) ((PolicyOid) paramsWrapper.getContent());
                field = CurveRegistry.lookup(paramID.toString());
                if (field == null) {
                    throw new TokenException("Unsupported DSTU params");
                }
                return field;
            } else {
                // Otherwise the full curve parameters are given inline.
                DstuParamsSequence dstuParams = (DstuParamsSequence) paramsWrapper.getContent();
                int a = dstuParams.getCoefA().intValue();
                byte[] coeffB = dstuParams.getCoefB().getBytes();
                byte[] order = dstuParams.getOrder().toByteArray();
                byte[] point = dstuParams.getBasePoint().getBytes();
                CurveParams fieldParams = dstuParams.getField();
                int degree = fieldParams.getDegree().intValue();
                int[] reducer = null;

                // A single integer gives the reducer {degree, k, 0}; TrinomialParams gives
                // {degree, k1, k2, k3, 0}; any other form returns null. With no polynomial at all,
                // the reducer stays null.
                if (fieldParams.getPolynomial() != null) {
                    if (fieldParams.getPolynomial().getAlgorithm() == ASN1Integer.TAG) {
                        int k1 = ((ASN1Integer) fieldParams.getPolynomial().getContent()).intValue();
                        reducer = new int[]{degree, k1, 0};
                    } else if (fieldParams.getPolynomial().getAlgorithm() == TrinomialParams.TAG) {
                        TrinomialParams trinomial = (TrinomialParams) fieldParams.getPolynomial().getContent();
                        reducer = new int[]{degree, trinomial.getK1().intValue(), trinomial.getK2().intValue(), trinomial.getK3().intValue(), 0};
                    } else {
                        return null;
                    }
                }

                // For these two key OIDs, coefficient b and the base point are stored
                // byte-reversed and are flipped here; buildAlgorithmId reverses for the same two
                // OIDs.
                if (keyAlgorithm.equals(OidConstants.reversedParamsOid) || keyAlgorithm.equals(OidConstants.degreeParamsOid)) {
                    coeffB = Asn1Checks.reverse(coeffB);
                    point = Asn1Checks.reverse(point);
                }

                // OIDs under degreeParamsOid build the curve from the degree and ignore the
                // reducer; the others pass the reducer.
                if (keyAlgorithm.isUnder(OidConstants.degreeParamsOid)) {
                    return BinaryEcCurve.fromDegreeEncoded(degree, a, coeffB, order, point);
                } else {
                    return BinaryEcCurve.fromEncodedPoint(reducer, a, coeffB, order, point);
                }
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private static byte[] encodePublicKey(PolicyOid keyAlgorithm, BitStringValue key) throws IntegraException {
        byte[] publicValue = key.getBytes();
        // A DSTU key has an OCTET STRING inside the BIT STRING, which is unwrapped here and
        // reversed for the two reversed key OIDs. A GOST key holds an INTEGER, returned as
        // two's-complement bytes. Other algorithms get the raw BIT STRING bytes.
        if (keyAlgorithm.isUnder(OidConstants.dstu4145Oid)) {
            try {
                publicValue = OctetStringValue.decode(publicValue).getBytes();
            } catch (DecodingException ex) {
                throw new IntegraException("Invalid public key.");
            }
            if (keyAlgorithm.equals(OidConstants.reversedKeyOid) || keyAlgorithm.equals(OidConstants.degreeKeyOid)) {
                publicValue = Asn1Checks.reverse(publicValue);
            }
        } else if (keyAlgorithm.isUnder(OidConstants.gost3410Oid)) {
            try {
                publicValue = ASN1Integer.parse(publicValue).toByteArray();
            } catch (DecodingException ex) {
                throw new IntegraException("Invalid public key.");
            }
        }
        return publicValue;
    }

    public static byte[] getPublicKeyBytes(SubjectPublicKeyInfo info) throws IntegraException {
        return encodePublicKey(info.getAlgorithm().getAlgorithm(), info.getSubjectPublicKey());
    }

    public static AlgorithmIdentifier buildAlgorithmId(PolicyOid algorithm, BinaryEcCurve domain, SBox dstuPoint) {
        // Returns null unless both curve and table are given; a null algorithm defaults to
        // reversedParamsOid, which also makes b and the base point be written reversed below.
        if (domain != null && dstuPoint != null) {
            int i;
            int j;
            if (algorithm == null) {
                algorithm = OidConstants.reversedParamsOid;
            }
            SBox point = dstuPoint;

            byte[] encoded = new byte[64];

            byte[][] bytes = point.getRows();
            // The inverse of getPointBits: entry j of row i is OR-ed into byte 8i + j/2, in the
            // high nibble for even j and the low nibble for odd j. Entries must fit in four bits,
            // or they spill into the neighbouring nibble.
            for (i = 0; i < 8; ++i) {
                for (j = 0; j < 16; ++j) {
                    encoded[(i << 3) + (j >> 1)] |= (byte) (bytes[i][j] << ((~j & 1) << 2));
                }
            }

            EncodedWrapper domainArg;
            // A curve found in the map is written as its OID only.
            PolicyOid oid = (PolicyOid) paramsByOid.get(domain);
            if (oid != null) {
                domainArg = new EncodedWrapper(oid);
            } else {
                byte[] coeffBBytes = domain.getCoefficientB();
                byte[] fieldBaseX = domain.getEncoded();
                if (algorithm.equals(OidConstants.reversedParamsOid) || algorithm.equals(OidConstants.degreeParamsOid)) {
                    coeffBBytes = Asn1Checks.reverse(coeffBBytes);
                    fieldBaseX = Asn1Checks.reverse(fieldBaseX);
                }

                // A three-entry polynomial is written as its middle exponent alone; longer ones as
                // pentanomial[3], [2] and [1], in that order.
                int[] pentanomial = domain.getFieldPolynomial();
                if (pentanomial.length == 3) {
                    domainArg = new EncodedWrapper(new ASN1Integer(pentanomial[1]));
                } else {
                    TrinomialParams trinomial = new TrinomialParams(new ASN1Integer(pentanomial[3]), new ASN1Integer(pentanomial[2]), new ASN1Integer(pentanomial[1]));
                    domainArg = new EncodedWrapper(trinomial);
                }

                CurveParams fieldDomain = new CurveParams(new ASN1Integer(pentanomial[0]), domainArg);
                // new BigInteger reads the order bytes as a signed big-endian value.
                DstuParamsSequence dstuParams = new DstuParamsSequence(fieldDomain, new ASN1Integer(domain.getCoefficientA()), new OctetStringValue(coeffBBytes), new ASN1Integer(new BigInteger(domain.getOrderBytes())), new OctetStringValue(fieldBaseX));
                domainArg = new EncodedWrapper(dstuParams);
            }

            // The packed table travels next to the domain in DstuKeyParams.
            DstuKeyParams keyParams = new DstuKeyParams(domainArg, new OctetStringValue(encoded));
            AlgorithmIdentifier output = new AlgorithmIdentifier(algorithm);
            output.setParameters(keyParams);
            return output;
        } else {
            return null;
        }
    }

    /**
     * T is inferred as RuntimeException at each call site, and the cast is erased at run time, so
     * any Throwable, checked ones included, is thrown unchanged. The return type exists only so
     * callers can write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

    static final class Dstu4145Verifier implements VerifyAdapter {

        private Algorithm algorithm;
        private SubjectPublicKeyInfo publicKey;
        private Certificate certificate;
        /**
         * Typed as Object; verify casts hasher to HashEngine, and engine to EcdsaVerifier or
         * SignatureVerifier according to algorithm.
         */
        private Object hasher;
        private Object engine;
        private AlgorithmIdentifier signatureAlgorithm;
        private AlgorithmIdentifier digestAlgorithm;

        private Dstu4145Verifier(AlgorithmIdentifier signatureAlgorithm, SubjectPublicKeyInfo publicKey) throws TokenException {
            this.hasher = null;
            try {
                this.signatureAlgorithm = signatureAlgorithm;
                this.publicKey = publicKey;
                // DSTU branch: it decodes the params, builds the curve, and seeds the hash with
                // the key's table and a fresh 32-byte array before building the public point.
                if (signatureAlgorithm.getAlgorithm().isUnder(OidConstants.dstu4145Oid)) {
                    this.algorithm = Algorithm.DSTU4145;

                    this.digestAlgorithm = new AlgorithmIdentifier(OidConstants.digestOid);

                    DstuKeyParams params = getDstuParams(publicKey.getAlgorithm());
                    BinaryEcCurve domain = getDomainParams(publicKey.getAlgorithm().getAlgorithm(), params);
                    SBox blocks = getPointBits(params);

                    HashEngine stream = new HashEngine(blocks);
                    stream.init(new byte[32]);
                    this.hasher = stream;

                    byte[] publicValue = getPublicKeyBytes(publicKey);

                    // The bytes are reversed again here, so for the two reversed key OIDs this
                    // undoes the reversal in encodePublicKey.
                    EcPublicPoint pointPublic = new EcPublicPoint(domain, Asn1Checks.reverse(publicValue));
                    EcdsaVerifier digestEngine = new EcdsaVerifier();
                    digestEngine.setPublicKey(pointPublic);
                    this.engine = digestEngine;
                } else {
                    if (!signatureAlgorithm.getAlgorithm().isUnder(OidConstants.gost3410Oid)) {
                        throw new TokenException("Unsupported algorithm");
                    }

                    this.algorithm = Algorithm.GOST3410;

                    this.digestAlgorithm = new AlgorithmIdentifier(OidConstants.digestOid);

                    // GOST branch: it builds the domain from modulus, order and generator and
                    // passes the public key bytes without reversal.
                    GostKeyParams params = getGostParams(publicKey.getAlgorithm());
                    DomainParams domain = toGostPointValue(params);
                    SBox blocks = getGostPointBits(params);

                    HashEngine stream = new HashEngine(blocks);
                    stream.init(new byte[32]);
                    this.hasher = stream;

                    byte[] publicValue = getPublicKeyBytes(publicKey);

                    PublicKey pointPublic = new PublicKey(domain, publicValue);

                    SignatureVerifier digestEngine = new SignatureVerifier();
                    digestEngine.initialize(pointPublic);
                    this.engine = digestEngine;
                }
            } catch (IntegraException ex) {
                throw new TokenException(ex);
            }
        }

        private Dstu4145Verifier(Certificate cert) throws TokenException {
            // The key info's own algorithm serves as the signature algorithm; the certificate is
            // stored only after setup succeeds.
            this(cert.getTbsCertificate().getPublicKeyInfo().getAlgorithm(), cert.getTbsCertificate().getPublicKeyInfo());
            this.certificate = cert;
        }

        /**
         * Package-visible entry used by createVerifier.
         */
        Dstu4145Verifier(Certificate cert, byte ignored) throws TokenException {
            this(cert);
        }

        @Override
        public final boolean verify(byte[] message, byte[] signature) {
            // Each call feeds the whole message to the hasher and finishes it. DSTU reverses the
            // signature bytes before checking the digest, while GOST reverses the digest and
            // passes the signature as given.
            try {
                if (this.algorithm == Algorithm.DSTU4145) {
                    ((HashEngine) this.hasher).update(message, 0, message.length);
                    byte[] digest = ((HashEngine) this.hasher).finish();
                    return ((EcdsaVerifier) this.engine).verify(digest, Asn1Checks.reverse(signature));
                } else if (this.algorithm == Algorithm.GOST3410) {
                    ((HashEngine) this.hasher).update(message, 0, message.length);
                    byte[] digest = ((HashEngine) this.hasher).finish();
                    return ((SignatureVerifier) this.engine).verify(Asn1Checks.reverse(digest), signature);
                } else {
                    throw new TokenException("Verify context does not inited.");
                }
            } catch (Throwable e) {
                throw rethrow(e);
            }
        }

        public final SubjectPublicKeyInfo getPublicKey() {
            return this.publicKey;
        }

        public final boolean hasCertificate() {
            return this.certificate != null;
        }

        public final Certificate getCertificate() {
            return this.certificate;
        }

        public final AlgorithmIdentifier getSignatureAlgorithm() {
            return this.signatureAlgorithm;
        }

        public final AlgorithmIdentifier getDigestAlgorithm() {
            return this.digestAlgorithm;
        }

        /**
         * The same erasure-based rethrow as the outer class.
         */
        private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
            throw (T) e;
        }

        enum Algorithm {
            DSTU4145,
            GOST3410;
        }
    }
}
