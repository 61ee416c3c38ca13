package com.melrinia.security.pkix.esf;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.ElementList;

/**
 * Последовательность, декодируемая {@link EsfWrapperDecoder}.
 */
public class CertIdsSequence extends ElementList {

    /**
     * Shared decoder used by decode; the resulting objects are cast to CertIdsSequence.
     */
    public static final Decoder2 TEMPLATE = new EsfWrapperDecoder();

    public CertIdsSequence() {
        // The class literal is passed to the superclass, which uses it as the sequence's type.
        super(CertIdsSequence.class);
    }

    /**
     * Конструктор преобразует {@link ASN1Sequence} в объект {@link CertIdsSequence}.
     * 
     * @param sequence последовательность ASN.1 кодированных элементов
     */
    CertIdsSequence(ASN1Sequence sequence) {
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
            return (CertIdsSequence) BerUtil.decode(TEMPLATE, value);
        } catch (DecodingException e) {
            // Any ASN.1 parsing error is reported as PKIXException with code 2, the same code used
            // by the other decode methods in this package.
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }

}
