package com.melrinia.security;

import com.melrinia.security.core.HashEngine;
import com.melrinia.security.core.SBox;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.crypto.DigestAdapter;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.SubjectPublicKeyInfo;
import com.melrinia.util.BitString;
import com.melrinia.util.DecodingException;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.PolicyOid;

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
}
