/*
 * Signs and verifies with an elliptic-curve scheme. update feeds the digest; sign turns the hash
 * into e and draws a random k until both r and s are non-zero; verify recomputes r from the hash
 * and the public point. initSign or initVerify must run first: each takes the domain parameters
 * from its key and, through initState, rebuilds the point multiplier, the field over getLimbsD and
 * the scratch arrays. These scratch arrays are fields reused by every sign and verify call on the
 * instance, and the encoding puts s in the first half and r in the second.
 */
package com.melrinia.security.core;

import java.security.SecureRandom;

/**
 * Elliptic-curve signature scheme (ECDSA style) over a selectable digest.
 * The signature is the two halves s and r, each padded to half the signature length.
 */

public class RsaSigner implements SignatureScheme{

    /*
     * Digest type identifiers accepted by the constructor.
     */
    public static final int DIGEST_TYPE_0 = 0;

    public static final int DIGEST_TYPE_1 = 1;

    public static final int DIGEST_TYPE_2 = 2;

    public static final int DIGEST_TYPE_3 = 3;

    public static final int DIGEST_TYPE_4 = 4;

    private HashDigest digest;
    private EcPrivateKey privateKey = null;
    private PublicKeyPrecomputed256 publicKey = null;
    private EcDomainParams domainParams;
    private EcPointMultiplier pointMultiplier;
    private MontgomeryField modField;
    private MultiPrecisionMath mathOps;
    private CurvePoint pair;
    /**
     * Holds the random k while signing; it is overwritten by its inverse and cleared once a
     * signature is found.
     */
    private int[] randomValue;
    private byte[] halfB;
    private byte[] halfA;
    private int[] valueA;
    private int[] valueB;
    private int[] valueC;
    private int[] valueD;
    private int[] valueE;
    private int[] valueF;
    private SecureRandom random;

    public RsaSigner ()
    {
        this(DIGEST_TYPE_0);
    }

    /**
     * Creates instance of class with specified hash algorithm.
     * @param digestType Hash algorithm type. For available types
     * see constants <code>DIGEST_TYPE_<em>N</em></code>.
     */
    public RsaSigner(int digestType) {
        if (digestType < DIGEST_TYPE_0 && digestType>DIGEST_TYPE_4) {
            throw new IllegalArgumentException("invalid type digest");
        }
        digest = new TypedDigest(digestType);
    }
    public void initSign(EcPrivateKey privateKey, SecureRandom random) {
        this.privateKey = privateKey;
        domainParams = privateKey.getDomainParams();

        this.random = random;
        digest.reset();
        initState();
    }
    public void update(byte[] input, int off, int len) {
        digest.update(input, off, len);
    }

    public byte[] sign(byte[] input) {
        update(input, 0, input.length);
        return sign();
    }
    /**
     * Each number gets getWordCount words and each encoded half gets half of getSignatureLength
     * bytes.
     */
    private void initState() {
        digest.reset();
        pointMultiplier = new EcPointMultiplier(domainParams);
        modField = new MontgomeryField(domainParams.getLimbsD());
        mathOps = modField.getNatOps();
        int signatureLength = domainParams.getSignatureLength();
        int halfSig = signatureLength / 2;
        int wordCount = domainParams.getWordCount();
        halfB = new byte[halfSig];
        halfA = new byte[halfSig];
        randomValue = new int[wordCount];
        valueA = new int[wordCount];
        valueB = new int[wordCount];
        valueC = new int[wordCount];
        valueD = new int[wordCount];
        valueE = new int[wordCount];
        valueF = new int[wordCount];
        pair = new CurvePoint(new int[wordCount], new int[wordCount]);
    }
    public byte[] sign() {
        if (privateKey == null) {
            throw new IllegalStateException("instance was not initialized");
        } else {
            byte[] secretByteArray = digest.digest();
            int[] e = hashToInteger(this.privateKey.getDomainParams().getLimbsD(), secretByteArray);
            modField.montgomeryReduce(e, e);

            byte[] encodedSignature;
            // The outer loop retries with a new k when s is zero; the inner loop retries when r,
            // the reduced x coordinate of k·G, is zero.
            do {
                do {
                    modField.getNatOps().randomBelow(random, modField.getModulus(), randomValue);
                    pointMultiplier.multiply(this.privateKey.getDomainParams().getBasePoint(), randomValue, pair);
                    modField.montgomeryReduce(pair.getX(), valueA);
                } while (MultiPrecisionMath.equals(valueA, mathOps.getZeroVec()));

                // Computes s = k⁻¹·(e + d·r) in modField: d·r, then plus e, then k is inverted in
                // place and multiplied in.
                modField.multiplyAndReduce(this.privateKey.getKeyWords(), valueA, valueB);
                modField.addMod(e, valueB, valueB);
                modField.modInverse(randomValue, randomValue);
                modField.multiplyAndReduce(randomValue, valueB, valueB);
            } while (MultiPrecisionMath.equals(valueB, mathOps.getZeroVec()));

            // k is wiped once a valid pair exists; a retry draws a fresh k, so the in-place
            // inversion never feeds a later round.
            Utils.clean(randomValue);
            encodedSignature = new byte[domainParams.getSignatureLength()];

            // r (valueA) goes to halfB and s (valueB) goes to halfA, so the output is s followed
            // by r, each half getSignatureLength/2 bytes long.
            Utils.toByteArray(valueA, halfB);
            Utils.toByteArray(valueB, halfA);

            int arrayLength = encodedSignature.length >>> 1;

            System.arraycopy(halfA, 0, encodedSignature, 0, arrayLength);
            System.arraycopy(halfB, 0, encodedSignature, arrayLength, arrayLength);
            return encodedSignature;
        }
    }
    public void initVerify(PublicKeyPrecomputed256 publicKey) {
        domainParams = publicKey.getDomainParams();
        this.publicKey = publicKey;
        initState();
    }
    public boolean verify(byte[] signature) {
        if (publicKey == null) {
            throw new IllegalStateException("instance was not initialized");
        } else {
            int signatureLength;
            // Accepts even lengths of at least the domain length, and longer ones only when each
            // half has zero padding in front. For example, domain length 64 and input 66 give j =
            // 33 and halfSignatureLength 32, so bytes 0 and 33 must be zero, s is read from bytes
            // 1..32 and r from bytes 34..65.
            if (((signatureLength = signature.length) & 1) != 1 && signatureLength >= domainParams.getSignatureLength()) {
                int j = signatureLength >>> 1;
                int halfSignatureLength = domainParams.getSignatureLength() >>> 1;

                int i;
                for(i = 0; i < j - halfSignatureLength; ++i) {
                    if (signature[i] != 0) {
                        return false;
                    }
                }

                for(i = j; i < 2 * j - halfSignatureLength; ++i) {
                    if (signature[i] != 0) {
                        return false;
                    }
                }

                System.arraycopy(signature, j - halfSignatureLength, halfA, 0, halfSignatureLength);
                System.arraycopy(signature, 2 * j - halfSignatureLength, halfB, 0, halfSignatureLength);
                Utils.fromByteArray(halfA, valueB);
                Utils.fromByteArray(halfB, valueA);
                // The hash covers all data passed to update since the digest was last reset or
                // read.
                byte[] hash = digest.digest();
                int[] hashAsNumber = hashToInteger(publicKey.getDomainParams().getLimbsD(), hash);
                modField.montgomeryReduce(hashAsNumber, hashAsNumber);
                // r and s must each be greater than one and less than getLimbsD, or the signature
                // is rejected before any point arithmetic.
                if (MultiPrecisionMath.compareMagnitude(mathOps.getOneVec(), valueA) >= 0 || MultiPrecisionMath.compareMagnitude(domainParams.getLimbsD(), valueA) <= 0){
                    return false;
                }
                if (MultiPrecisionMath.compareMagnitude(mathOps.getOneVec(), valueB) >= 0 || MultiPrecisionMath.compareMagnitude(domainParams.getLimbsD(), valueB) <= 0) {
                    return false;
                }
                // Computes w = s⁻¹, u1 = e·w and u2 = r·w; the reduced x coordinate of u1·G + u2·Q
                // must then equal r.
                modField.modInverse(valueB, valueF);
                modField.multiplyAndReduce(hashAsNumber, valueF, valueC);
                modField.multiplyAndReduce(valueA, valueF, valueD);
                pointMultiplier.multiplySum(publicKey.getDomainParams().getBasePoint(), valueC, publicKey.getPoint(), valueD, pair);
                modField.montgomeryReduce(pair.getX(), valueE);
                return MultiPrecisionMath.equals(valueE, valueA);
            } else {
                return false;
            }
        }
    }
    public boolean verify(byte[] input, byte[] signature) {
        update(input, 0, input.length);
        return verify(signature);
    }
    /**
     * Keeps the whole hash when the order has at least as many bits, otherwise its leading
     * bitCount/8 bytes: a 256-bit order with a 64-byte hash keeps the first 32 bytes, and
     * truncation is always by whole bytes.
     */
    private int[] hashToInteger(int[] order, byte[] hash) {
        int bitCount = MultiPrecisionMath.bitLength(order);
        int wordCount = domainParams.getWordCount();
        if (bitCount >= hash.length << 3) {
            return Utils.fromByteArray(hash, wordCount);
        } else {
            byte[] hashPart = new byte[bitCount / 8];
            System.arraycopy(hash, 0, hashPart, 0, hashPart.length);
            return Utils.fromByteArray(hashPart, wordCount);
        }
    }
}
