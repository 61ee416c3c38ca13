package com.melrinia.security.core;

public final class DstuKeyPairGenerator {
    private SeededRandomGenerator randomSource;
    private DSTU4145PrivateKey privateKey = null;
    private DSTU4145PublicKey publicKey = null;
    private DSTU4145ECParams curveParams;

    public DstuKeyPairGenerator(DSTU4145ECParams params, SeededRandomGenerator random) {
        randomSource = random;
        curveParams = params;
    }

    public final void generateKeyPair() {
        int[] d;

        // get bit length of group order
        int wordLength = curveParams.getOrder().length;
        int bitLength = MultiPrecisionMath.bitLength(curveParams.getOrder());

        d = new int[wordLength];

        do {
            // generate random d
            randomSource.fillInts(d);

            // truncate random d below the bit length of the group order
            MultiPrecisionMath.truncateBits(d, bitLength - 1);
        } while (MultiPrecisionMath.equals(d, new int[wordLength]));

        // save private key
        privateKey = new DSTU4145PrivateKey(curveParams, d);

        // generate public key
        publicKey = derivePublicKey(privateKey);
    }

    public final DSTU4145PrivateKey getPrivateKey() {
        if (privateKey == null) {
            throw new IllegalStateException("key pair were not generated");
        }
        return privateKey;
    }

    public final DSTU4145PublicKey getPublicKey() {
        if (publicKey == null) {
            throw new IllegalStateException("key pair were not generated");
        }
        return publicKey;
    }

    public final DSTU4145ECParams getCurveParams() {
        return curveParams;
    }

    public static DSTU4145PublicKey derivePublicKey(DSTU4145PrivateKey privateKey) {
        DSTU4145ECParams curveParams = privateKey.getParams();
        BinaryCurveMultiplier multi = new BinaryCurveMultiplier(curveParams);
        AffinePoint basePoint = curveParams.getBasePoint();

        // generate public key
        int[] d = privateKey.getScalar();
        AffinePoint publicKey = new AffinePoint(
                multi.getField().newElement(),
                multi.getField().newElement()
        );

        // Q=d*G
        multi.multiply(basePoint, d, publicKey);
        // Replaces y with x + y in the field (the negation -Q), and that value is stored in
        // the public key.
        FieldArithmetic.add(publicKey.getX(), publicKey.getY(), publicKey.getY());

        // save public key
        return new DSTU4145PublicKey(curveParams, publicKey);
    }
}
