package com.melrinia.security;

import com.melrinia.security.core.DSTU4145ECParams;
import com.melrinia.security.core.DSTU4145PublicKey;
import com.melrinia.security.core.Gost3410DomainParams;
import com.melrinia.security.core.HashEngine;
import com.melrinia.security.core.SBox;
import com.melrinia.security.core.SecureRng;
import com.melrinia.security.core.SeededRandomGenerator;
import com.melrinia.security.gepard.DSTU4145ECSignParams;
import com.melrinia.security.gepard.SignParam;
import com.melrinia.security.gepard.SignParamsSpec;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.crypto.DigestAdapter;
import com.melrinia.security.pkix.crypto.SignatureAdapter;
import com.melrinia.security.pkix.crypto.VerifyAdapter;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.exception.PKIXException;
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
import com.melrinia.util.DecodingException;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;

/**
 * Static entry to the GOST/DSTU algorithms for the PKIX layer: the default digest adapter and the
 * public key bytes held in a SubjectPublicKeyInfo.
 */
public final class GepardManager {

    private GepardManager() {
    }

    /** GOST 34.311 with the default S-box (the one arc .0 of the GOST 28147 params names). */
    public static DigestAdapter getDefaultGOST3411DigestAdapter() {
        return new DigestAdapter() {
            private final AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier(OidUA.PKI_GOST3411);

            public byte[] digest(final byte[] data) {
                final HashEngine hasher = new HashEngine(SBox.sBox1);
                // Started from a 32-byte all-zero value, the result swapped as KeyedGost3411Digest does.
                hasher.init(new byte[32]);
                hasher.update(data, 0, data.length);
                return PKIXUtils.swap(hasher.doFinal());
            }

            public AlgorithmIdentifier getDigestAlgorithm() {
                return digestAlgorithm;
            }
        };
    }

    /**
     * The key bytes of a SubjectPublicKeyInfo as stored: a DSTU 4145 key's BIT STRING wraps an
     * OCTET STRING (little-endian point, callers swap it), any other key is the BIT STRING itself.
     */
    public static byte[] getPublicKeyBytes(final SubjectPublicKeyInfo publicKeyInfo) throws PKIXException {
        return convertPubKeyBitStringToBytes(publicKeyInfo.getAlgorithmIdentifier().getAlgorithm(),
                publicKeyInfo.getSubjectPublicKey());
    }

    public static byte[] convertPubKeyBitStringToBytes(final PolicyOid keyAlgorithm, final BitString publicKey)
            throws PKIXException {
        if (!keyAlgorithm.startsWith(OidUA.PKI_DSTU4145_WITH_GOST3411)) {
            return publicKey.getBytes();
        }
        try {
            return OctetStringValue.decode(publicKey.getBytes()).getBytes();
        } catch (DecodingException e) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }

    /** The inverse of convertPubKeyBitStringToBytes: the stored key bytes as the key's BIT STRING. */
    public static BitString convertPubKeyBytesToBitString(final PolicyOid keyAlgorithm, final byte[] publicKey) {
        if (!keyAlgorithm.startsWith(OidUA.PKI_DSTU4145_WITH_GOST3411)) {
            return new BitString(publicKey, 0);
        }
        return new BitString(new OctetStringValue(publicKey).encode(), 0);
    }

    /**
     * The S-box held in a DKE: 64 bytes with two 4-bit cells a byte, high nibble first (DSTU 4145
     * parameters), or 128 bytes with one cell a byte (GOST 34.310 parameters).
     */
    public static SBox getCipherParamsByDke(final byte[] dke) {
        final byte[][] rows = new byte[8][16];
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 16; j++) {
                rows[i][j] = dke.length == 128 ? dke[(i << 4) + j]
                        : (byte) ((dke[(i << 3) + (j >> 1)] >> ((~j & 1) << 2)) & 0x0F);
            }
        }
        return SBox.fromRows(rows);
    }

    /** The S-box of DSTU 4145 parameters: their DKE, or the standard's default table without one. */
    public static SBox getGOST28147CipherParams(final DSTU4145Params params) {
        return params.getDke() == null ? SBox.sBox8 : getCipherParamsByDke(params.getDke().getBytes());
    }

    public static SBox getGOST28147CipherParams(final DSTU4145Params2 params) {
        return params.getKeyEncParams() == null ? SBox.sBox8 : getCipherParamsByDke(params.getKeyEncParams().getBytes());
    }

    /** The S-box of a key's algorithm identifier, DSTU 4145 or GOST 34.310. */
    public static SBox getGOST28147CipherParams(final AlgorithmIdentifier keyAlgorithm) throws PKIXException {
        if (keyAlgorithm.getAlgorithm().startsWith(OidUA.PKI_GOST34310_WITH_GOST34311)) {
            return getGOST28147CipherParams(getGOST3410Sequence(keyAlgorithm));
        }
        return getGOST28147CipherParams(getDSTU4145Params(keyAlgorithm));
    }

    public static DSTU4145Params getDSTU4145Params(final AlgorithmIdentifier keyAlgorithm) throws PKIXException {
        final TaggedEncodable params = keyAlgorithm.getParameters();
        if (!keyAlgorithm.getAlgorithm().startsWith(OidUA.PKI_DSTU4145_WITH_GOST3411) || params == null) {
            throw new CryptoException("Unsupported algorithm params");
        }
        return params instanceof DSTU4145Params ? (DSTU4145Params) params : DSTU4145Params.getInstance(params.encode());
    }

    public static DSTU4145Params2 getGOST3410Sequence(final AlgorithmIdentifier keyAlgorithm) throws PKIXException {
        final TaggedEncodable params = keyAlgorithm.getParameters();
        if (!keyAlgorithm.getAlgorithm().startsWith(OidUA.PKI_GOST34310_WITH_GOST34311) || params == null) {
            throw new CryptoException("Unsupported algorithm params");
        }
        return params instanceof DSTU4145Params2 ? (DSTU4145Params2) params : DSTU4145Params2.decode(params.encode());
    }

    public static Gost3410DomainParams getGOST3410Params(final DSTU4145Params2 params) {
        return Gost3410DomainParams.create(params.getPrime().toByteArray(), params.getSubgroupOrder().toByteArray(),
                params.getCurveA().toByteArray());
    }

    /** True where the key algorithm keeps its byte strings little-endian (the bare PB and ONB identifiers). */
    private static boolean isLittleEndian(final PolicyOid keyAlgorithm) {
        return keyAlgorithm.equals(OidUA.PKI_DSTU4145_PB_LE) || keyAlgorithm.equals(OidUA.PKI_DSTU4145_ONB_LE);
    }

    /** The curve of DSTU 4145 parameters: a named curve by its OID, or one given in full. */
    public static DSTU4145ECParams getDSTU4145EcParams(final PolicyOid keyAlgorithm, final DSTU4145Params params)
            throws PKIXException {
        final TaggedEncodable curve = params.getEcparams().getValue();
        if (curve instanceof PolicyOid) {
            final DSTU4145ECParams named = DSTU4145ParamsRegistry.getParamsByOid(curve.toString());
            if (named == null) {
                throw new CryptoException("Unsupported DSTU params");
            }
            return named;
        }
        final ECBinary ec = (ECBinary) curve;
        final int m = ec.getPolynomial().getDegree().intValue();
        byte[] b = ec.getCurveB().getBytes();
        byte[] point = ec.getBasePoint().getBytes();
        if (isLittleEndian(keyAlgorithm)) {
            b = PKIXUtils.swap(b);
            point = PKIXUtils.swap(point);
        }
        final int a = ec.getCurveA().intValue();
        final byte[] n = ec.getOrder().signum() == 0 ? new byte[0]
                : java.util.Arrays.copyOfRange(ec.getOrder().toByteArray(), ec.getOrder().bitLength() % 8 == 0 ? 1 : 0,
                        ec.getOrder().toByteArray().length);
        if (keyAlgorithm.startsWith(OidUA.PKI_DSTU4145_ONB_LE)) {
            return DSTU4145ECParams.getParams(m, a, b, n, point);
        }
        final TaggedEncodable basis = ec.getPolynomial().getBasis().getValue();
        final int[] f;
        if (basis instanceof Pentanomial) {
            final Pentanomial p = (Pentanomial) basis;
            f = new int[] {m, p.getL().intValue(), p.getJ().intValue(), p.getK().intValue(), 0};
        } else {
            f = new int[] {m, ((AsnInteger) basis).intValue(), 0};
        }
        return DSTU4145ECParams.getParams(f, a, b, n, point);
    }

    /** The 64-byte DKE of an S-box, the inverse of getCipherParamsByDke. */
    private static byte[] toDke(final SBox sbox) {
        final byte[][] rows = sbox.toRows();
        final byte[] dke = new byte[64];
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 16; j++) {
                dke[(i << 3) + (j >> 1)] |= rows[i][j] << ((~j & 1) << 2);
            }
        }
        return dke;
    }

    /** A DSTU 4145 key's algorithm identifier: the curve by its OID where it is a named one, with the S-box as DKE. */
    public static AlgorithmIdentifier getDSTU4145AlgorithmIdentifier(final PolicyOid keyAlgorithm,
            final DSTU4145ECParams params, final SBox sbox) {
        final String named = DSTU4145ParamsRegistry.findOidByParams(params);
        final Asn1ChoiceValue curve;
        if (named != null) {
            curve = new Asn1ChoiceValue(new PolicyOid(named));
        } else {
            final int[] f = params.getF();
            final Asn1ChoiceValue basis;
            if (params.isONB()) {
                basis = null;
            } else if (f.length == 3) {
                basis = new Asn1ChoiceValue(new AsnInteger(f[1]));
            } else {
                basis = new Asn1ChoiceValue(new Pentanomial(new AsnInteger(f[3]), new AsnInteger(f[2]), new AsnInteger(f[1])));
            }
            byte[] b = params.getB();
            byte[] point = params.getPc();
            if (isLittleEndian(keyAlgorithm)) {
                b = PKIXUtils.swap(b);
                point = PKIXUtils.swap(point);
            }
            curve = new Asn1ChoiceValue(new ECBinary(new BinaryField(new AsnInteger(params.isONB() ? params.getM() : f[0]), basis),
                    new AsnInteger(params.getA()), new OctetStringValue(b), new AsnInteger(new java.math.BigInteger(1, params.getN())),
                    new OctetStringValue(point)));
        }
        final AlgorithmIdentifier algorithm = new AlgorithmIdentifier(keyAlgorithm);
        algorithm.setParameters(new DSTU4145Params(curve, new OctetStringValue(toDke(sbox == null ? SBox.sBox8 : sbox))));
        return algorithm;
    }

    /** A DSTU 4145 public key (its bytes as stored, see getPublicKeyBytes) with its algorithm identifier. */
    public static SubjectPublicKeyInfo getDSTU4145SubjectPublicKeyInfo(final PolicyOid keyAlgorithm,
            final DSTU4145ECParams params, final SBox sbox, final byte[] publicKey) {
        return new SubjectPublicKeyInfo(getDSTU4145AlgorithmIdentifier(keyAlgorithm, params, sbox),
                convertPubKeyBytesToBitString(keyAlgorithm, publicKey));
    }

    /** A GOST 34.310 key's algorithm identifier: p, q, a and the S-box as a 128-byte DKE (one cell a byte). */
    public static AlgorithmIdentifier getGOST3410AlgorithmIdentifier(final Gost3410DomainParams params, final SBox sbox) {
        final DSTU4145Params2 sequence = new DSTU4145Params2(new AsnInteger(new java.math.BigInteger(1, params.getModulus())),
                new AsnInteger(new java.math.BigInteger(1, params.getOrder())),
                new AsnInteger(new java.math.BigInteger(1, params.getGenerator())));
        final byte[][] rows = (sbox == null ? SBox.sBox1 : sbox).toRows();
        final byte[] dke = new byte[128];
        for (int i = 0; i < 8; i++) {
            System.arraycopy(rows[i], 0, dke, i << 4, 16);
        }
        sequence.setKeyEncParams(new OctetStringValue(dke));
        final AlgorithmIdentifier algorithm = new AlgorithmIdentifier(OidUA.PKI_GOST34310_WITH_GOST34311);
        algorithm.setParameters(sequence);
        return algorithm;
    }

    public static SubjectPublicKeyInfo getGOST3410SubjectPublicKeyInfo(final Gost3410DomainParams params, final SBox sbox,
            final byte[] publicKey) {
        return new SubjectPublicKeyInfo(getGOST3410AlgorithmIdentifier(params, sbox),
                convertPubKeyBytesToBitString(OidUA.PKI_GOST34310_WITH_GOST34311, publicKey));
    }

    /** The signature parameters of a key's algorithm identifier: the DSTU 4145 curve, or GOST 34.310's p, q and a. */
    public static SignParamsSpec getSignParamSpec(final AlgorithmIdentifier keyAlgorithm) throws PKIXException {
        if (keyAlgorithm.getAlgorithm().startsWith(OidUA.PKI_GOST34310_WITH_GOST34311)) {
            final DSTU4145Params2 params = getGOST3410Sequence(keyAlgorithm);
            return new SignParam(params.getPrime(), params.getSubgroupOrder(), params.getCurveA());
        }
        return new DSTU4145ECSignParams(getDSTU4145EcParams(keyAlgorithm.getAlgorithm(), getDSTU4145Params(keyAlgorithm)));
    }

    /** The random source of ephemeral DSTU 4145 keys and key wraps; set up by ensureInitialized. */
    public static SeededRandomGenerator randomGenerator;

    public static synchronized void ensureInitialized() {
        if (randomGenerator == null) {
            randomGenerator = new SeededRandomGenerator(new SecureRng());
        }
    }

    /** A certificate's DSTU 4145 public key on its curve. */
    public static DSTU4145PublicKey getDSTU4145PublicKey(final Certificate certificate) throws PKIXException {
        final SubjectPublicKeyInfo publicKeyInfo = certificate.getInfo().getSubjectPublicKeyInfo();
        final AlgorithmIdentifier algorithm = publicKeyInfo.getAlgorithmIdentifier();
        return new DSTU4145PublicKey(getDSTU4145EcParams(algorithm.getAlgorithm(), getDSTU4145Params(algorithm)),
                PKIXUtils.swap(getPublicKeyBytes(publicKeyInfo)));
    }

    public static VerifyAdapter getVerifyAdapter(final Certificate certificate) throws CryptoException {
        return new CertificateVerifier(certificate);
    }

    public static VerifyAdapter getVerifyAdapter(final AlgorithmIdentifier signatureAlgorithm,
            final SubjectPublicKeyInfo publicKeyInfo) throws CryptoException {
        return new CertificateVerifier(signatureAlgorithm, publicKeyInfo);
    }

    public static SignatureAdapter getSignatureAdapter(final byte[] privateKey, final Certificate certificate)
            throws CryptoException {
        return new CertificateSigner(privateKey, certificate);
    }

    public static SignatureAdapter getSignatureAdapter(final byte[] privateKey, final AlgorithmIdentifier signatureAlgorithm,
            final SubjectPublicKeyInfo publicKeyInfo) throws CryptoException {
        return new CertificateSigner(privateKey, signatureAlgorithm, publicKeyInfo);
    }

    /** GOST 34.311 with the S-box of the key's parameters. */
    public static DigestAdapter getDigestAdapter(final SubjectPublicKeyInfo publicKeyInfo) throws PKIXException {
        final SBox sbox = getGOST28147CipherParams(publicKeyInfo.getAlgorithmIdentifier());
        return new DigestAdapter() {
            private final AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier(OidUA.PKI_GOST3411);

            public byte[] digest(final byte[] data) {
                final HashEngine hasher = new HashEngine(sbox);
                hasher.init(new byte[32]);
                hasher.update(data, 0, data.length);
                return PKIXUtils.swap(hasher.doFinal());
            }

            public AlgorithmIdentifier getDigestAlgorithm() {
                return digestAlgorithm;
            }
        };
    }

    public static DigestAdapter getDigestAdapter(final Certificate certificate) throws PKIXException {
        return getDigestAdapter(certificate.getInfo().getSubjectPublicKeyInfo());
    }
}
