package com.melrinia.security.gost;

import com.melrinia.security.GostKeyBase;
import com.melrinia.security.PublicKey;

/**
 * Signs hashes with a key held on a smart card, reached by the key's token URL and slot; the card
 * does not verify.
 */
public class MultiSoftGostSigner extends GostSignerBase {
    private GostKeyInfo2 key;
    private int signatureLength;

    @Override
    public void setPrivateKey(GostKeyBase keyWrapper) {
        if (!(keyWrapper instanceof GostKeyInfo2)) {
            throw new IllegalArgumentException("not MultiSoftGOST3410ECPrivateKey: " + keyWrapper);
        }
        key = (GostKeyInfo2) keyWrapper;
        // A 256-bit key signs 32-byte hashes.
        signatureLength = key.getParamSpec().getNBits() / 8;
    }

    @Override
    public byte[] sign(byte[] hash) {
        if (hash.length != signatureLength) {
            throw new IllegalArgumentException("hash length");
        }
        // The card takes the hash in reversed byte order; the caller's array stays as it is.
        byte[] reversed = new byte[hash.length];
        System.arraycopy(hash, 0, reversed, 0, hash.length);
        ByteUtils.reverseBlocks(reversed, 0, reversed, 0, signatureLength, signatureLength);
        return CardSession.findSession(key.getUrl()).signHash(key.getMode(), reversed);
    }

    @Override
    public void setPublicKey(PublicKey keyWrapper) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean verify(byte[] hash, byte[] sign) {
        throw new UnsupportedOperationException();
    }
}
