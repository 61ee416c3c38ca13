package com.melrinia.security.pkix.crypto;

import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.BitString;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.TagTypeMap;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.util.Arrays;

/**
 * Класс упрощает преобразование данных полученных из КЗИ перед преобразованием в объекты или после преобразования
 * объектов в байты.
 * 
 */
public final class CryptoConverter {

    /**
     * Utility class with static methods only, so it is never instantiated.
     */
    private CryptoConverter() {
    }

    /**
     * Метод преобразует результат подписи в битовую строку.
     * 
     * @param algorithm алгоритм цифровой подписи
     * @param sign результат цифровой подписи полученный из КЗИ
     * @return битовая строка результата цифровой подписи
     */
    public static BitString signBytes2BitString(AlgorithmIdentifier algorithm, byte[] sign) {
        PolicyOid alg = algorithm.getAlgorithm();
        // Every algorithm under the PKI_DSTU4145_WITH_GOST3411 branch carries the signature
        // wrapped in a DER OCTET STRING inside the BIT STRING.
        if (alg.checkParentBranch(OidUA.PKI_DSTU4145_WITH_GOST3411)) {
            // Only the PB_BE and ONB_BE variants reverse the byte order of the raw signature
            // before wrapping; signBitString2Bytes reverses it back.
            if (alg.equals(OidUA.PKI_DSTU4145_PB_BE) || alg.equals(OidUA.PKI_DSTU4145_ONB_BE)) {
                return new BitString(new OctetStringValue(PKIXUtils.swap(sign)).encode(), 0);
            } else {
                OctetStringValue octetString = new OctetStringValue(sign);
                return new BitString(octetString.encode(), 0);
            }
        }
        // For PKI_GOST34310_WITH_GOST34311 the flat signature is split into two INTEGERs, r and s,
        // encoded as a SEQUENCE.
        if (alg.equals(OidUA.PKI_GOST34310_WITH_GOST34311)) {
            ASN1Sequence signSeq = new ASN1Sequence();
            // The first half becomes r and the rest becomes s. For 64 bytes that is 0..31 and
            // 32..63; an odd length such as 65 gives 32 bytes for r and 33 for s.
            signSeq.add(new AsnInteger(Arrays.copyOfRange(sign, 0, sign.length / 2)));
            signSeq.add(new AsnInteger(Arrays.copyOfRange(sign, sign.length / 2, sign.length)));
            return new BitString(signSeq.encode(), 0);
        }
        // Any other algorithm is stored as-is, with zero unused bits.
        return new BitString(sign, 0);
    }

    /**
     * Метод преобразует битовую строку в байты ЭЦП для КЗИ.
     * 
     * @param algorithm алгоритм цифровой подписи
     * @param sign результат цифровой подписи
     * @return байты результата цифровой подписи
     * @throws DecodingException ошибка декодирования данных
     * @throws CryptoException ошибка преобразования байт результата цифровой подписи
     */
    public static byte[] signBitString2Bytes(AlgorithmIdentifier algorithm, BitString sign)
            throws DecodingException, CryptoException {
        PolicyOid alg = algorithm.getAlgorithm();
        // This mirrors signBytes2BitString: the BIT STRING content is decoded as an OCTET STRING
        // to recover the raw signature.
        if (alg.checkParentBranch(OidUA.PKI_DSTU4145_WITH_GOST3411)) {
            if (alg.equals(OidUA.PKI_DSTU4145_PB_BE) || alg.equals(OidUA.PKI_DSTU4145_ONB_BE)) {
                // The same swap as on encoding restores the original byte order for the BE
                // variants.
                return PKIXUtils.swap(OctetStringValue.decode(sign.getBytes()).getBytes());
            }
            return OctetStringValue.decode(sign.getBytes()).getBytes();
        }
        if (alg.equals(OidUA.PKI_GOST34310_WITH_GOST34311)) {
            TagTypeMap template = ASN1Sequence.newBuilder();
            template.add(AsnInteger.DECODER);
            template.add(AsnInteger.DECODER);
            // The template expects exactly SEQUENCE { INTEGER, INTEGER }; other content fails with
            // DecodingException.
            ASN1Sequence signSeq = (ASN1Sequence) BerUtil.decode(template, sign.getBytes());

            byte[] r = ((AsnInteger) signSeq.get(0)).toByteArray();
            byte[] s = ((AsnInteger) signSeq.get(1)).toByteArray();
            // Each component must fit into a 32-byte half of the 64-byte output.
            if (r.length > 32 || s.length > 32) {
                throw new CryptoException("Invalid sign size");
            }
            byte[] signValue = new byte[64];
            // Values are right-aligned and left-padded with zeros. A 31-byte r is written at
            // offset 1, and a 32-byte s fills offsets 32..63.
            System.arraycopy(r, 0, signValue, 32 - r.length, r.length);
            System.arraycopy(s, 0, signValue, 64 - s.length, s.length);

            return signValue;
        }
        // Other algorithms return the BIT STRING content unchanged.
        return sign.getBytes();
    }

    /**
     * Метод преобразует результат подписи в октет-строку.
     * 
     * @param algorithm алгоритм цифровой подписи
     * @param sign результат цифровой подписи полученный из КЗИ
     * @return октет-стока результата цифровой подписи
     */
    public static OctetStringValue signBytes2OctetString(AlgorithmIdentifier algorithm, byte[] sign) {
        PolicyOid alg = algorithm.getAlgorithm();
        // Only this algorithm is restructured into an r/s SEQUENCE; all others are wrapped as raw
        // bytes.
        if (alg.equals(OidUA.PKI_GOST34310_WITH_GOST34311)) {
            ASN1Sequence signSeq = new ASN1Sequence();
            signSeq.add(new AsnInteger(Arrays.copyOfRange(sign, 0, sign.length / 2)));
            signSeq.add(new AsnInteger(Arrays.copyOfRange(sign, sign.length / 2, sign.length)));
            return new OctetStringValue(signSeq.encode());
        }
        return new OctetStringValue(sign);
    }

    /**
     * Метод преобразует октет-строку в байты ЭЦП для КЗИ.
     * 
     * @param algorithm алгоритм цифровой подписи
     * @param sign результат цифровой подписи
     * @return байты результата цифровой подписи
     * @throws CryptoException ошибка преобразования байт результата цифровой подписи
     */
    public static byte[] signOctetString2Bytes(AlgorithmIdentifier algorithm, OctetStringValue sign)
            throws CryptoException {
        PolicyOid alg = algorithm.getAlgorithm();
        if (alg.equals(OidUA.PKI_GOST34310_WITH_GOST34311)) {
            TagTypeMap template = ASN1Sequence.newBuilder();
            template.add(AsnInteger.DECODER);
            template.add(AsnInteger.DECODER);
            ASN1Sequence signSeq = null;
            try {
                // The decoding error is rethrown as CryptoException so that this method declares a
                // single exception type.
                signSeq = (ASN1Sequence) BerUtil.decode(template, sign.getBytes());
            } catch (DecodingException e) {
                throw new CryptoException(e);
            }

            byte[] r = ((AsnInteger) signSeq.get(0)).toByteArray();
            byte[] s = ((AsnInteger) signSeq.get(1)).toByteArray();
            // The same 32-byte limit per component applies as in signBitString2Bytes, giving a
            // fixed 64-byte result.
            if (r.length > 32 || s.length > 32) {
                throw new CryptoException("Invalid sign size");
            }
            byte[] signValue = new byte[64];
            System.arraycopy(r, 0, signValue, 32 - r.length, r.length);
            System.arraycopy(s, 0, signValue, 64 - s.length, s.length);

            return signValue;
        }
        // Other algorithms return the octet content unchanged.
        return sign.getBytes();
    }
}
