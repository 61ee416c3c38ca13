package com.melrinia.security.pkix.crypto;

import com.melrinia.security.asn1.ASN1Decoder2;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.Asn1BitString;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.asn1.Asn1Template;
import com.melrinia.security.asn1.IntegerValue;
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
    public static Asn1BitString signBytes2BitString(AlgorithmIdentifier algorithm, byte[] sign) {
        ASN1ObjectIdentifier alg = algorithm.getAlgorithm();
        // Every algorithm under the PKI_DSTU4145_WITH_GOST3411 branch carries the signature
        // wrapped in a DER OCTET STRING inside the BIT STRING.
        if (alg.checkParentBranch(OidUA.PKI_DSTU4145_WITH_GOST3411)) {
            // Only the PB_BE and ONB_BE variants reverse the byte order of the raw signature
            // before wrapping; signBitString2Bytes reverses it back.
            if (alg.equals(OidUA.PKI_DSTU4145_PB_BE) || alg.equals(OidUA.PKI_DSTU4145_ONB_BE)) {
                return new Asn1BitString(new Asn1OctetString(PKIXUtils.swap(sign)).encode(), 0);
            } else {
                Asn1OctetString octetString = new Asn1OctetString(sign);
                return new Asn1BitString(octetString.encode(), 0);
            }
        }
        // For PKI_GOST34310_WITH_GOST34311 the flat signature is split into two INTEGERs, r and s,
        // encoded as a SEQUENCE.
        if (alg.equals(OidUA.PKI_GOST34310_WITH_GOST34311)) {
            ASN1Encoder signSeq = new ASN1Encoder();
            // The first half becomes r and the rest becomes s. For 64 bytes that is 0..31 and
            // 32..63; an odd length such as 65 gives 32 bytes for r and 33 for s.
            signSeq.add(new IntegerValue(Arrays.copyOfRange(sign, 0, sign.length / 2)));
            signSeq.add(new IntegerValue(Arrays.copyOfRange(sign, sign.length / 2, sign.length)));
            return new Asn1BitString(signSeq.encode(), 0);
        }
        // Any other algorithm is stored as-is, with zero unused bits.
        return new Asn1BitString(sign, 0);
    }

    /**
     * Метод преобразует битовую строку в байты ЭЦП для КЗИ.
     * 
     * @param algorithm алгоритм цифровой подписи
     * @param sign результат цифровой подписи
     * @return байты результата цифровой подписи
     * @throws ASN1Exception ошибка декодирования данных
     * @throws CryptoException ошибка преобразования байт результата цифровой подписи
     */
    public static byte[] signBitString2Bytes(AlgorithmIdentifier algorithm, Asn1BitString sign)
            throws ASN1Exception, CryptoException {
        ASN1ObjectIdentifier alg = algorithm.getAlgorithm();
        // This mirrors signBytes2BitString: the BIT STRING content is decoded as an OCTET STRING
        // to recover the raw signature.
        if (alg.checkParentBranch(OidUA.PKI_DSTU4145_WITH_GOST3411)) {
            if (alg.equals(OidUA.PKI_DSTU4145_PB_BE) || alg.equals(OidUA.PKI_DSTU4145_ONB_BE)) {
                // The same swap as on encoding restores the original byte order for the BE
                // variants.
                return PKIXUtils.swap(Asn1OctetString.decode(sign.getBytes()).getBytes());
            }
            return Asn1OctetString.decode(sign.getBytes()).getBytes();
        }
        if (alg.equals(OidUA.PKI_GOST34310_WITH_GOST34311)) {
            Asn1Template template = ASN1Encoder.sequenceOf();
            template.add(IntegerValue.TEMPLATE);
            template.add(IntegerValue.TEMPLATE);
            // The template expects exactly SEQUENCE { INTEGER, INTEGER }; other content fails with
            // ASN1Exception.
            ASN1Encoder signSeq = (ASN1Encoder) ASN1Decoder2.decode(template, sign.getBytes());

            byte[] r = ((IntegerValue) signSeq.get(0)).toByteArray();
            byte[] s = ((IntegerValue) signSeq.get(1)).toByteArray();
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
    public static Asn1OctetString signBytes2OctetString(AlgorithmIdentifier algorithm, byte[] sign) {
        ASN1ObjectIdentifier alg = algorithm.getAlgorithm();
        // Only this algorithm is restructured into an r/s SEQUENCE; all others are wrapped as raw
        // bytes.
        if (alg.equals(OidUA.PKI_GOST34310_WITH_GOST34311)) {
            ASN1Encoder signSeq = new ASN1Encoder();
            signSeq.add(new IntegerValue(Arrays.copyOfRange(sign, 0, sign.length / 2)));
            signSeq.add(new IntegerValue(Arrays.copyOfRange(sign, sign.length / 2, sign.length)));
            return new Asn1OctetString(signSeq.encode());
        }
        return new Asn1OctetString(sign);
    }

    /**
     * Метод преобразует октет-строку в байты ЭЦП для КЗИ.
     * 
     * @param algorithm алгоритм цифровой подписи
     * @param sign результат цифровой подписи
     * @return байты результата цифровой подписи
     * @throws CryptoException ошибка преобразования байт результата цифровой подписи
     */
    public static byte[] signOctetString2Bytes(AlgorithmIdentifier algorithm, Asn1OctetString sign)
            throws CryptoException {
        ASN1ObjectIdentifier alg = algorithm.getAlgorithm();
        if (alg.equals(OidUA.PKI_GOST34310_WITH_GOST34311)) {
            Asn1Template template = ASN1Encoder.sequenceOf();
            template.add(IntegerValue.TEMPLATE);
            template.add(IntegerValue.TEMPLATE);
            ASN1Encoder signSeq = null;
            try {
                // The decoding error is rethrown as CryptoException so that this method declares a
                // single exception type.
                signSeq = (ASN1Encoder) ASN1Decoder2.decode(template, sign.getBytes());
            } catch (ASN1Exception e) {
                throw new CryptoException(e);
            }

            byte[] r = ((IntegerValue) signSeq.get(0)).toByteArray();
            byte[] s = ((IntegerValue) signSeq.get(1)).toByteArray();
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
