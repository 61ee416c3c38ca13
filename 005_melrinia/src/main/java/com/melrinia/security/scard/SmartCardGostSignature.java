/*
 * Signs a precomputed hash with a MultiSoftGOST3410ECPrivateKey whose keystore is reached through
 * MultiSoftToolkit. initSign must run before sign, because it stores the key and the hash length
 * that sign checks. Verification is not offered.
 */
package com.melrinia.security.scard;

import com.melrinia.security.EncodedKeyView;
import com.melrinia.security.PublicKey;
import com.melrinia.security.provider.SignatureEngine;
import com.melrinia.ui.ParamCodec;

final class SmartCardGostSignature extends SignatureEngine {

    private MultiSoftGOST3410ECPrivateKey privateKey;
    private int signatureLength;

    public SmartCardGostSignature(SmartCardCryptoProvider smartCardCryptoProvider) {
        super(smartCardCryptoProvider);
    }

    @Override
    public final void initSign(EncodedKeyView encodedPrivateKey) {
        if (encodedPrivateKey instanceof MultiSoftGOST3410ECPrivateKey) {
            privateKey = (MultiSoftGOST3410ECPrivateKey) encodedPrivateKey;
            // Hash and signature length in bytes, taken from the key size in bits; a key size of
            // 256 gives 32.
            signatureLength = privateKey.getAlgParams().getKeySize() / 8;
        } else {
            throw new IllegalArgumentException("not MultiSoftGOST3410ECPrivateKey: " + encodedPrivateKey);
        }
    }

    @Override
    public final byte[] sign(byte[] hash) {
        // Before initSign the length is still 0, so any non-empty hash is rejected here.
        if (hash.length != signatureLength)
            throw new IllegalArgumentException("hash length");

        byte[] signature;

        // The code works on a copy so the caller's hash stays as passed. The copy is then run
        // through reverseBlocks as one block of signatureLength bytes, with itself as both source
        // and target.
        byte[] reversedHash = new byte[hash.length];
        System.arraycopy(hash, 0, reversedHash, 0, hash.length);
        ParamCodec.reverseBlocks(
                reversedHash,
                0, reversedHash,
                0,
                signatureLength,
                signatureLength);

        // The toolkit instance is chosen by the key's keystore URL, and the key is named by its
        // external id.
        signature = MultiSoftToolkit.getInstance(privateKey.getKsURL()).sign(privateKey.getExternalId(), reversedHash);

        return signature;
    }

    @Override
    public final void initVerify(PublicKey encodedPublicKey) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean verify(byte[] sign, byte[] hash) {
        throw new UnsupportedOperationException();
    }
}
