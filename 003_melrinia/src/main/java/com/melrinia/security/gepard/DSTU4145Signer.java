package com.melrinia.security.gepard;

import com.melrinia.security.core.DSTU4145ECParams;
import com.melrinia.security.core.SeededRandomGenerator;

/**
 * Adapts the core signer to this package's interface. Hashes arrive big-endian and are
 * byte-reversed before use.
 */
public class DSTU4145Signer extends SignVerifier {

    private final DSTU4145ECParams curveParams;
    private final com.melrinia.security.core.DSTU4145Signer signer;

    public DSTU4145Signer(DSTU4145ECSignParams params) {
        curveParams = params.getParams();
        signer = new com.melrinia.security.core.DSTU4145Signer();
        // Runs once per signer on the shared curve parameters, before any key is built on them.
        OptimizationCache.getInstance().optimizeParams(curveParams);
    }

    @Override
    public void initialize(byte[] privateKeyBigEndian) {
        // Fresh 40 random bytes on every initialize, so each call seeds its own generator.
        byte[] seed = new byte[40];
        new SecureRandomGenerator().nextBytes(seed);
        SeededRandomGenerator random = new SeededRandomGenerator(seed);
        com.melrinia.security.core.DSTU4145PrivateKey key =
            new com.melrinia.security.core.DSTU4145PrivateKey(curveParams, Utils.truncatePrivateKey(privateKeyBigEndian, curveParams));
        signer.initForSigning(key, random);
    }

    @Override
    public byte[] sign(byte[] bigEndianHash) {
        // Only the first 32 bytes of the hash are read, reversed. For example, input byte 0 lands
        // at index 31. A shorter array throws ArrayIndexOutOfBoundsException.
        byte[] littleEndianHash = new byte[32];
        for (int i = 0; i < 32; i++) {
            littleEndianHash[i] = bigEndianHash[31 - i];
        }
        return signer.generateSignature(littleEndianHash);
    }

    @Override
    public void update(byte[] bigEndianPublicKey) {
        com.melrinia.security.core.DSTU4145PublicKey key =
            new com.melrinia.security.core.DSTU4145PublicKey(curveParams, bigEndianPublicKey);
        OptimizationCache.getInstance().optimizeSignature(key);
        signer.initForVerifying(key);
    }

    @Override
    public boolean verify(byte[] bigEndianHash, byte[] sign) {
        // Same 32-byte reversal as sign, so signing and verifying see the same byte order.
        byte[] littleEndianHash = new byte[32];
        for (int i = 0; i < 32; i++) {
            littleEndianHash[i] = bigEndianHash[31 - i];
        }
        return signer.verifySignature(littleEndianHash, sign);
    }
}
