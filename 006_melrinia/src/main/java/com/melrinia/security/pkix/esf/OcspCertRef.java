package com.melrinia.security.pkix.esf;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Decoder2;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.GeneralizedTime;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.ocsp.ResponderID;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Последовательность из {@link ResponderID} и {@link GeneralizedTime}; оба поля обязательны.
 * 
 */
public class OcspCertRef extends TaggedPrimitive {

    public static final ASN1Decoder TEMPLATE = new OcspCertRefPrimitive();

    private ResponderID ocspRef;
    private GeneralizedTime certRef;

    /**
     * Both fields are mandatory; null is rejected here and in each setter.
     */
    public OcspCertRef(final ResponderID ocspRef, final GeneralizedTime certRef) {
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

    public GeneralizedTime getCertRef() {
        return certRef;
    }

    public void setCertRef(final GeneralizedTime certRef) {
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
            return (OcspCertRef) ASN1Decoder2.decode(TEMPLATE, value);
        } catch (ASN1Exception e) {
            throw new PKIXException(2, e);
        }
    }

    @Override
    public void encode(final ASN1Tag tag, final OutputStream out) throws IOException {
        final ASN1Encoder sequence = new ASN1Encoder();

        // The ResponderID must precede the GeneralizedTime; OcspCertRefPrimitive decodes them by
        // position 0 and 1.
        sequence.add(ocspRef);
        sequence.add(certRef);

        sequence.encode(tag, out);
    }
}
