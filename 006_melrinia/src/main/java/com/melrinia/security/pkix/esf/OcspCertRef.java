package com.melrinia.security.pkix.esf;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.DateValue;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.ocsp.ResponderID;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Последовательность из {@link ResponderID} и {@link DateValue}; оба поля обязательны.
 * 
 */
public class OcspCertRef extends PrimitiveBase {

    public static final Decoder2 TEMPLATE = new OcspCertRefPrimitive();

    private ResponderID ocspRef;
    private DateValue certRef;

    /**
     * Both fields are mandatory; null is rejected here and in each setter.
     */
    public OcspCertRef(final ResponderID ocspRef, final DateValue certRef) {
        super(OcspCertRef.class);
        PKIXUtils.verifyNotNull(ocspRef, certRef);
        this.ocspRef = ocspRef;
        this.certRef = certRef;
    }

    public ResponderID getOcspRef() {
        return ocspRef;
    }

    public void setOcspRef(final ResponderID ocspRef) {
        PKIXUtils.verifyNotNull(ocspRef);
        this.ocspRef = ocspRef;
    }

    public DateValue getCertRef() {
        return certRef;
    }

    public void setCertRef(final DateValue certRef) {
        PKIXUtils.verifyNotNull(certRef);
        this.certRef = certRef;
    }

    /**
     * Метод декодирует массив байт в объект {@link OcspCertRef}.
     * 
     * @param value массив байт для декодирования
     * @return декодированный объект
     * @throws PKIXException ошибка декодировании массива байт
     */
    public static OcspCertRef decode(final byte[] value) throws PKIXException {
        try {
            return (OcspCertRef) BerUtil.decode(TEMPLATE, value);
        } catch (DecodingException e) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }

    @Override
    public void encode(final Asn1Tag tag, final OutputStream out) throws IOException {
        final ASN1Sequence sequence = new ASN1Sequence();

        // The ResponderID must precede the DateValue; OcspCertRefPrimitive decodes them by
        // position 0 and 1.
        sequence.add(ocspRef);
        sequence.add(certRef);

        sequence.encode(tag, out);
    }
}
