package com.melrinia.support;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;
import com.melrinia.security.pkix.crypto.CryptoConverter;
import com.melrinia.security.pkix.crypto.SignatureAdapter;
import com.melrinia.security.pkix.crypto.VerifyAdapter;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Запрос на сертификат в PKCS#10
 */
public class CertificationRequest extends TaggedPrimitive
{
    private final CertificationRequestInfo info;
    private final BitString signature;
    private final AlgorithmIdentifier algorithmId;

    /**
     * Shared decoder used by decode to build instances from DER bytes.
     */
    public static final Decoder2 PARSER = new CertificationRequestParser();

    /**
     * @param info CertificateRequestInfo
     * @param algId AlgorithmIdentifier
     * @param signature BitString
     */
    public CertificationRequest(
        CertificationRequestInfo info,
        AlgorithmIdentifier algId,
        BitString signature)
    {
        super(CertificationRequest.class);
        debug("info = " + info + ", algId = " + algId + ", signature = " + signature);

        // All three parts are required; a request is immutable once built.
        PKIXUtils.verifyNotNull(info, algId, signature);

        this.info = info;
        this.algorithmId = algId;
        this.signature = signature;
    }

    /**
     * Создание нового запроса на сертификат на основе ключевого адаптера
     *
     * @param requestInfo информация запроса
     * @param adapter ключевой адаптер для подписи запроса
     *
     * @throws CryptoException
     */
    public CertificationRequest(
            CertificationRequestInfo requestInfo,
            SignatureAdapter adapter) throws CryptoException {
        super(CertificationRequest.class);
        debug("info = " + requestInfo + ", adapter = " + adapter);

        PKIXUtils.verifyNotNull(requestInfo, adapter);

        this.info = requestInfo;
        this.algorithmId = adapter.getSignatureAlgorithm();
        // Signs exactly the encoded request info, so info must not change later or verification
        // fails.
        this.signature = CryptoConverter.signBytes2BitString(algorithmId, adapter.sign(requestInfo.encode()));
    }

    /**
     * Валидация запроса на сертификат на основе ключевого адаптера
     *
     * @param adapter ключевой адаптер для проверки подписи запроса
     *
     * @throws DecodingException
     * @throws CryptoException
     */
    public boolean verify(VerifyAdapter adapter) throws DecodingException, CryptoException {
        debug("adapter=" + adapter);
        PKIXUtils.verifyNotNull(adapter);
        // Verifies against the re-encoded info using the adapter's algorithm, not the stored
        // algorithmId.
        return adapter.verify(info.encode(),
                                CryptoConverter.signBitString2Bytes(adapter.getSignatureAlgorithm(), signature));
    }

    /**
     * Возвращает информацию запроса
     * @return CertificationRequestInfo CertificationRequestInfo
     */
    public CertificationRequestInfo getInfo()
    {
        return info;
    }

    /**
     * Возвращает идентификатор алгоритма подписи
     *
     * @return AlgorithmIdentifier AlgorithmIdentifier
     */
    public AlgorithmIdentifier getAlgorithmId() {
        return algorithmId;
    }

    /**
     * Возвращает байты подписи
     *
     * @return byte[] signature
     */
    public byte[] getSignatureBytes() {
        // Bytes of the stored signature bit string, not converted with CryptoConverter.
        return signature.getBytes();
    }

    /**
     * Кодирует запрос на сертификат
     * @param outTag Asn1Tag
     * @param out OutputStream
     * @throws IOException
     */
    @Override
    public void encode(
        Asn1Tag outTag,
        OutputStream out) throws IOException {
        // Order is info, algorithm, signature as in the PKCS#10 sequence; changing it breaks
        // decoding.
        ASN1Sequence encoder = new ASN1Sequence();
        encoder.add(info);
        encoder.add(algorithmId);
        encoder.add(signature);
        encoder.encode(outTag, out);
    }

    /**
     * Декодирует запрос на сертификат из байтов
     */
    public static CertificationRequest decode(byte[] encoded) throws PKIXException {
        try {
            return (CertificationRequest) BerUtil.decode(PARSER, encoded);
        } catch (DecodingException e) {
            // Any ASN.1 decoding failure is wrapped with code 2.
            throw new PKIXException(2, e);
        }
    }

    public String toString() {
        return "CertificationRequest [" + "info=" + info + ", signature=" + signature + ", algId=" + algorithmId + "]";
    }
}
