/*
 * Computes a shared secret from a local private key and a remote public point on the same curve
 * parameters. init must run first: it stores the key and a check scalar taken from the parameters,
 * and generateSecret throws IllegalStateException if init has not run.
 */
package com.melrinia.security.core;

/**
 * Elliptic curve Diffie-Hellman key agreement.
 */
public final class KeyAgreement2 {
    private int[] cofactor;
    private EllipticCurveParameters localParams = null;
    private PrivateKey3 localPrivateKey;

    public final void init(PrivateKey3 localKey) {
        localParams = localKey.getParams();
        cofactor = localParams.computeCofactor();
        localPrivateKey = localKey;
    }

    public final byte[] generateSecret(PublicKey2 remoteKey) {
        byte[] sharedSecretBytes;
        CurvePoint remotePoint;
        CurvePoint localPoint;

        if (localParams == null) {
            throw new IllegalStateException("instance was not initialized");
        }

        if (!localParams.equals(remoteKey.getParams())) {
            throw new IllegalArgumentException("different cryptographic parameters " +
                    "used for local private key and remote public key");
        }

        EcPointMultiplier multi = new EcPointMultiplier(localParams);
        remotePoint = remoteKey.getPoint();
        // One point object receives both results: first the check scalar times the remote point,
        // then the private scalar times that product. The secret is therefore taken from their
        // combined multiple.
        localPoint = new CurvePoint(
                multi.getField().getMontOne(),
                multi.getField().getMontOne()
        );

        // reject a remote point that the check scalar maps to the neutral point
        multi.multiply(remotePoint, cofactor, localPoint);
        if (localPoint.equals(multi.getInfinity())) {
            throw new IllegalArgumentException("invalid remote public key specified");
        }

        multi.multiply(localPoint, localPrivateKey.getScalar(), localPoint);
        // Only the x coordinate is exported, at a byte length given by the static field size.
        sharedSecretBytes = Utils.toByteArray(localPoint.getX(), EllipticCurveParameters.getFieldSize());

        // clean memory
        Utils.clean(localPoint.getX());
        Utils.clean(localPoint.getY());

        return sharedSecretBytes;
    }
}
