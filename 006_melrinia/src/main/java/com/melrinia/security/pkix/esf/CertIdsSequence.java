package com.melrinia.security.pkix.esf;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Decoder2;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.AbstractSequence;

/**
 * Последовательность, декодируемая {@link EsfWrapperDecoder}.
 */
public class CertIdsSequence extends AbstractSequence {

    /**
     * Shared decoder used by decode; the resulting objects are cast to CertIdsSequence.
     */
    public static final ASN1Decoder TEMPLATE = new EsfWrapperDecoder();

    public CertIdsSequence() {
        // The class literal is passed to the superclass, which uses it as the sequence's type.
        super(CertIdsSequence.class);
    }

    /**
     * Конструктор преобразует {@link ASN1Encoder} в объект {@link CertIdsSequence}.
     * 
     * @param sequence последовательность ASN.1 кодированных элементов
     */
    CertIdsSequence(ASN1Encoder sequence) {
        // Package-private, so sequences are created here only by decoders in this package.
        super(sequence, CertIdsSequence.class);
    }

    /**
     * Метод декодирует массив байт в объект {@link CertIdsSequence}.
     * 
     * @param value массив байт для декодирования
     * @return объект представляющий массив байт в формате {@link CertIdsSequence}
     * @throws PKIXException если переданный массив байт не содержит данных в формате {@link CertIdsSequence}
     */
    public static CertIdsSequence decode(final byte[] value) throws PKIXException {
        try {
            return (CertIdsSequence) ASN1Decoder2.decode(TEMPLATE, value);
        } catch (ASN1Exception e) {
            // Any ASN.1 parsing error is reported as PKIXException with code 2, the same code used
            // by the other decode methods in this package.
            throw new PKIXException(2, e);
        }
    }

}
