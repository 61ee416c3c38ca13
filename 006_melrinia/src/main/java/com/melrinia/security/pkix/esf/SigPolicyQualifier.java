package com.melrinia.security.pkix.esf;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Decoder2;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * SigPolicy Qualifier
 * 
 */
public class SigPolicyQualifier extends TaggedPrimitive {

    public static final ASN1Decoder TEMPLATE = new SignaturePolicyQualifierInfoDecoder();

    private ASN1ObjectIdentifier oid;
    private ASN1Parameters value;

    public SigPolicyQualifier(final ASN1ObjectIdentifier oid, final ASN1Parameters value) {
        super(SigPolicyQualifier.class);
        // Both oid and value are required when constructing; the setters do not check them again.
        PKIXUtils.verifyNotNull(oid, value);

        this.oid = oid;
        this.value = value;
    }

    /**
     * Метод декодирует массив байт в объект {@link SigPolicyQualifier}.
     * 
     * @param value массив байт для декодирования
     * @return декодированный объект
     * @throws PKIXException ошибка декодировании массива байт
     */
    public static SigPolicyQualifier decode(final byte[] value) throws PKIXException {
        try {
            return (SigPolicyQualifier) ASN1Decoder2.decode(TEMPLATE, value);
        } catch (ASN1Exception e) {
            throw new PKIXException(2, e);
        }
    }

    public ASN1ObjectIdentifier getOid() {
        return oid;
    }

    public void setOid(final ASN1ObjectIdentifier oid) {
        this.oid = oid;
    }

    public ASN1Parameters getValue() {
        return value;
    }

    public void setValue(final ASN1Parameters value) {
        this.value = value;
    }

    @Override
    public void encode(final ASN1Tag tag, final OutputStream out) throws IOException {
        final ASN1Encoder sequence = new ASN1Encoder();

        // The oid comes first and then the value; the decoder relies on this order.
        sequence.add(oid);
        sequence.add(value);

        sequence.encode(tag, out);
    }

}
