/*
 * Computes a shared secret from a local RsaPrivateKey and a remote EcPublicKey on the same
 * GOST3410ECParams curve. init stores the key and the curve parameters as ints, and it must come
 * first. deriveSecret then multiplies the remote point by those ints and rejects an identity
 * result. It multiplies by the private exponent and encodes the X coordinate.
 */
package com.melrinia.ui;

import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.security.core.CurvePoint;

public final class SharedSecretDeriver {
    private int[] publicParams;
    private RsaPrivateKey localParams;
    private GOST3410ECParams keyParams = null;

    public void init(RsaPrivateKey rsaPrivateKey) {
        keyParams = rsaPrivateKey.getParams();
        publicParams = keyParams.toIntArray();
        this.localParams = rsaPrivateKey;
    }// init

    public byte[] deriveSecret(EcPublicKey publicKey) {
        if (keyParams == null) {
            throw new IllegalStateException("instance was not initialized");
        }

        if (!keyParams.equals(publicKey.getCurve())) {
            throw new IllegalArgumentException(
                    "different cryptographic parameters used for local private key and remote public key");
        }

        // init operational variables
        PointMultiplier multiplier = new PointMultiplier(keyParams);

        // remote public key point
        CurvePoint Ra = publicKey.getPoint();

        // Starts with both coordinates at the field identity and receives both products in place.
        CurvePoint k = new CurvePoint(multiplier.getField().getIdentity(), multiplier.getField().getIdentity());

        // multiply the remote point by the curve parameters
        multiplier.multiply(Ra, publicParams, k);

        // check computed value is non identity
        if (k.equals(multiplier.getIdentity())) {
            throw new IllegalArgumentException("invalid remote public key specified");
        }

        multiplier.multiply(k, localParams.getPrivateExponentInts(), k);

        // Only X is encoded; both coordinates are then cleared through ByteCodec2 before the bytes
        // are returned.
        byte[] bytesSecret = ByteCodec2.encode(k.getX(), keyParams);

        // clear temporal values
        ByteCodec2.clear(k.getX());
        ByteCodec2.clear(k.getY());
        return bytesSecret;
    }// deriveSecret
}
