package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;
import com.melrinia.security.pkix.crypto.CryptoConverter;
import com.melrinia.security.pkix.crypto.SignatureAdapter;
import com.melrinia.security.pkix.crypto.VerifyAdapter;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificates;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>
 * Информация об электронной подписи OCSP запроса.
 * </p>
 * 
 * <p>
 * (в {@link OcspRequest}).
 * </p>
 * 
 * <p>
 * Описание полей:
 * </p>
 * 
 * <ol>
 * <li>algorithm - алгоритм ЭП;</li>
 * <li>signature - результат ЭП;</li>
 * <li>certs - цепочка сертификатов подписывающего</li>
 * </ol>
 * 
 */
public class OcspSignature extends TaggedPrimitive {
    /** @exclude */
    public static final Decoder2 DECODER = new ResponseDataParser();

    /** @see #getAlgorithm() */
    private AlgorithmIdentifier algorithm;
    /** @see #getSignatureBits() */
    private BitString signature;
    /** @see #getCertificates() */
    private Certificates certificates;

    /**
     * Базовый конструктор.
     * 
     * @param algId
     *            алгоритм подписи.
     * @param signature
     *            цифровая подпись.
     */
    public OcspSignature(final AlgorithmIdentifier algId, final BitString signature) {
        super(OcspSignature.class);
        this.debug("algId = " + algId + ", signature = " + signature);
        PKIXUtils.verifyNotNull(algId, signature);

        this.algorithm = algId;
        this.signature = signature;
    }

    /**
     * Конструктор, подписывающий ocsp-запрос.
     * 
     * @param req
     *            ocsp-запрос для подписи.
     * @param adapter
     *            адаптер ЭП.
     * 
     * @throws CryptoException
     *             в случае проблем с подписью.
     */
    public OcspSignature(final TbsRequest req, final SignatureAdapter adapter) throws CryptoException {
        super(OcspSignature.class);
        this.debug("req = " + req + ", adapter = " + adapter);
        PKIXUtils.verifyNotNull(adapter, req);

        // сохранение алгоритма подписи
        this.algorithm = adapter.getSignatureAlgorithm();

        // сохранить подпись
        final byte[] asne = req.encode();
        final byte[] sign = adapter.sign(asne);
        // The raw signature bytes are converted into BIT STRING form according to the algorithm.
        // verifySignature undoes this conversion with signBitString2Bytes.
        final BitString bs = CryptoConverter.signBytes2BitString(this.algorithm, sign);

        this.signature = bs;
    }

    /**
     * Проверяет цифровую подпись OCSP-запроса.
     * 
     * @param req
     *            OCSP запрос.
     * @param adapter
     *            адаптер ЭП.
     * 
     * @return верна ли подпись.
     * 
     * @throws CryptoException
     *             в случае проблем с валидацией.
     */
    public boolean verifySignature(final TbsRequest req, final VerifyAdapter adapter) throws CryptoException {
        this.debug("adapter = " + adapter + ", req = " + req);
        PKIXUtils.verifyNotNull(adapter, req);

        // -- проверяем подпись

        try {
            // The request is re-encoded at verification time, and the check uses the adapter's
            // algorithm rather than the stored algorithm field.
            return adapter.verify(req.encode(), CryptoConverter.signBitString2Bytes(adapter.getSignatureAlgorithm(), this.signature));
        } catch (final DecodingException e) {
            // A malformed bit string shows up as a CryptoException, not as an ASN.1 error.
            throw new CryptoException(e);
        }
    }

    /**
     * @return алгоритм подписи.
     */
    public AlgorithmIdentifier getAlgorithm() {
        return this.algorithm;
    }

    /**
     * @param algorithm
     *            алгоритм подписи.
     */
    public void setAlgorithm(final AlgorithmIdentifier algorithm) {
        this.debug("algId = " + algorithm);
        PKIXUtils.verifyNotNull(algorithm);

        this.algorithm = algorithm;
    }

    /**
     * @return данные для проверки ЭП.
     */
    public BitString getSignatureBits() {
        return this.signature;
    }

    /**
     * @param signature
     *            данные для проверки ЭП.
     */
    public void setSignatureBits(final BitString signature) {
        this.debug("signature = " + signature);
        PKIXUtils.verifyNotNull(signature);

        this.signature = signature;
    }

    /**
     * @return сертификаты в цепочке проверки ЭП.
     */
    public Certificates getCertificates() {
        return this.certificates;
    }

    /**
     * @param certs
     *            сертификаты в цепочке проверки ЭП.
     */
    public void setCertificates(final Certificates certs) {
        this.debug("certs = " + certs);
        // Null is accepted and means no [0] certificate chain is encoded.
        this.certificates = certs;
    }

    /** {@inheritDoc} */
    @Override
    public void encode(final Asn1Tag tag, final OutputStream os) throws IOException {
        final ASN1Sequence enc = new ASN1Sequence();

        // Order is algorithm, signature, then the optional [0] certificates. The decoder reads
        // these elements by position.
        enc.add(this.algorithm);
        enc.add(this.signature);
        enc.addTagged(Asn1Tag.valueOf(0), this.certificates);

        enc.encode(tag, os);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return "Signature [algId=" + this.algorithm + ", signature=" + this.signature + ", certs=" + this.certificates + "]";
    }
}
