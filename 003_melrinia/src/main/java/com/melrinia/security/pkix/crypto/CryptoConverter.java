package com.melrinia.security.pkix.crypto;

import com.melrinia.util.AsnInteger;
import com.melrinia.util.BerUtil;
import com.melrinia.util.BitString;
import com.melrinia.util.DecodingException;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TagTypeMap;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.util.Arrays;

/**
* Converts digital signature values between raw byte arrays and the ASN.1
* forms stored in PKIX structures. DSTU 4145 signatures are wrapped in an
* OCTET STRING (with reversed byte order for the big-endian variants),
* GOST 34.310 signatures are encoded as a SEQUENCE of two INTEGERs.
*/
public final class CryptoConverter {
    private CryptoConverter() {
    }

    /**
    * Converts the raw signature bytes to the BIT STRING stored in PKIX structures.
    * For algorithms other than the following does not change signature:
    * <ul>
    * <li>DSTU 4145 with GOST 34.311 and its variants</li>
    * <li>GOST 34.310 with GOST 34.311</li>
    * </ul>
    *
    * @param signatureAlgorithm digital signature algorithm identifier;
    * @param signatureValue the digital signature value in the format of the
    * cryptographic
    *            provider;
    * @return bit string holding the signature.
    */
    public static BitString signBytes2BitString(AlgorithmIdentifier signatureAlgorithm, byte[] signatureValue) {
        PolicyOid sigAlgoOid = signatureAlgorithm.getAlgorithm();

        // The prefix match covers every DSTU 4145 variant; only the two big-endian OIDs get the
        // byte swap.
        if (sigAlgoOid.startsWith(OidUA.PKI_DSTU4145_WITH_GOST3411)) {
            if (sigAlgoOid.equals(OidUA.PKI_DSTU4145_PB_BE) || sigAlgoOid.equals(OidUA.PKI_DSTU4145_ONB_BE)) {
                // The big-endian variants are byte-reversed before wrapping, so the OCTET STRING
                // carries the reversed order of the provider value.
                return new BitString(new OctetStringValue(PKIXUtils.swap(signatureValue)).encode(), 0);
            } else {
                return new BitString(new OctetStringValue(signatureValue).encode(), 0);
            }
        } else if (sigAlgoOid.equals(OidUA.PKI_GOST34310_WITH_GOST34311)) {
            ASN1Sequence res = new ASN1Sequence();

            // The first half of the raw value becomes the first INTEGER and the second half the
            // second; for 64 bytes that is bytes 0..31 and 32..63. An odd length puts the extra
            // byte in the second half.
            res.add(new AsnInteger(Arrays.copyOfRange(signatureValue, 0, signatureValue.length / 2)));
            res.add(new AsnInteger(Arrays.copyOfRange(signatureValue, signatureValue.length / 2,
                    signatureValue.length)));

            return new BitString(res.encode(), 0);
        }

        // Any other algorithm keeps the raw bytes unchanged, with no unused bits.
        return new BitString(signatureValue, 0);
    }

    /**
    * Converts the PKIX signature BER-encoded object to the raw signature bytes.
    * For algorithms other than the following does not change signature:
    * <ul>
    * <li>DSTU 4145 with GOST 34.311 and its variants</li>
    * <li>GOST 34.310 with GOST 34.311</li>
    * </ul>
    *
    * @param signatureAlgorithm digital signature algorithm identifier;
    * @param signatureValue the digital signature value in the BER-encoded ASN1 structure;
    * @return byte array of signature bytes.
    * @throws CryptoException if a signature part is longer than 32 bytes
    * @throws DecodingException if the signature structure cannot be decoded
    */

    public static byte[] signBitString2Bytes(AlgorithmIdentifier signatureAlgorithm, BitString signatureValue)
            throws DecodingException, CryptoException {
        PolicyOid sigAlgoOid = signatureAlgorithm.getAlgorithm();

        if (sigAlgoOid.startsWith(OidUA.PKI_DSTU4145_WITH_GOST3411)) {
            // Reverses the byte order again, undoing the swap applied when the value was encoded.
            if (sigAlgoOid.equals(OidUA.PKI_DSTU4145_PB_BE) || sigAlgoOid.equals(OidUA.PKI_DSTU4145_ONB_BE))
                return PKIXUtils.swap(OctetStringValue.decode(signatureValue.getBytes()).getBytes());
            else
                return OctetStringValue.decode(signatureValue.getBytes()).getBytes();
        } else if (sigAlgoOid.equals(OidUA.PKI_GOST34310_WITH_GOST34311)) {
            TagTypeMap sigMap = ASN1Sequence.newBuilder();

            sigMap.add(AsnInteger.DECODER);
            sigMap.add(AsnInteger.DECODER);

            // The schema admits exactly a SEQUENCE of two INTEGERs, so get(0) and get(1) below are
            // r and s.
            ASN1Sequence sigValue = (ASN1Sequence) BerUtil.decode(sigMap, signatureValue.getBytes());

            byte[] r = ((AsnInteger) sigValue.get(0)).toByteArray();
            byte[] s = ((AsnInteger) sigValue.get(1)).toByteArray();

            // Each part must fit its 32-byte slot in the 64-byte result; a longer value cannot be
            // packed without losing bytes.
            if (r.length > 32 || s.length > 32) {
                throw new CryptoException("Invalid sign size");
            }

            byte[] res = new byte[64];

            // Shorter values are right-aligned and left-padded with zeros, e.g. a 31-byte r lands
            // at offsets 1..31 with offset 0 left zero.
            System.arraycopy(r, 0, res, 32 - r.length, r.length);
            System.arraycopy(s, 0, res, 64 - s.length, s.length);

            return res;
        }

        return signatureValue.getBytes();
    }

    /**
     * Same GOST 34.310 split as for the BIT STRING form, but wrapped in an OCTET STRING. DSTU 4145
     * values are not swapped or re-wrapped here.
     */
    public static com.melrinia.util.OctetStringValue signBytes2OctetString(AlgorithmIdentifier signatureAlgorithm,
            byte[] signatureValue) {
        PolicyOid sigAlgOid;

        sigAlgOid = signatureAlgorithm.getAlgorithm();

        if (sigAlgOid.equals(OidUA.PKI_GOST34310_WITH_GOST34311)) {
            ASN1Sequence res = new ASN1Sequence();

            res.add(new AsnInteger(Arrays.copyOfRange(signatureValue, 0, signatureValue.length / 2)));
            res.add(new AsnInteger(Arrays.copyOfRange(signatureValue, signatureValue.length / 2,
                    signatureValue.length)));

            return new OctetStringValue(res.encode());
        }

        return new OctetStringValue(signatureValue);
    }

    /**
     * Inverse of signBytes2OctetString. A decoding failure is rethrown as CryptoException, and the
     * result is always 64 bytes for GOST 34.310.
     */
    public static byte[] signOctetString2Bytes(AlgorithmIdentifier signatureAlgorithm, OctetStringValue signatureValue)
            throws CryptoException {
        PolicyOid sigAlgOid;

        sigAlgOid = signatureAlgorithm.getAlgorithm();
        if (sigAlgOid.equals(OidUA.PKI_GOST34310_WITH_GOST34311)) {
            TagTypeMap sigMap = ASN1Sequence.newBuilder();

            sigMap.add(AsnInteger.DECODER);
            sigMap.add(AsnInteger.DECODER);

            ASN1Sequence sigValue;

            try {
                sigValue = (ASN1Sequence) BerUtil.decode(sigMap, signatureValue.getBytes());
            } catch (DecodingException e) {
                throw new CryptoException(e);
            }

            byte[] r = ((AsnInteger) sigValue.get(0)).toByteArray();
            byte[] s = ((AsnInteger) sigValue.get(1)).toByteArray();

            // Each part must fit its own 32-byte half of the result.
            if (r.length > 32 || s.length > 32)
                throw new CryptoException("Invalid sign size");

            byte[] res = new byte[64];

            System.arraycopy(r, 0, res, 32 - r.length, r.length);
            System.arraycopy(s, 0, res, 64 - s.length, s.length);

            return res;
        }

        return signatureValue.getBytes();
    }
}
