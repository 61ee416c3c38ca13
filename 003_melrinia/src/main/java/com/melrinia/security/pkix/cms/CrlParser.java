/*
 * Decoder that lets the delegate built from CertificateDigestInfo.CODEC read the tagged element,
 * then wraps the resulting ASN1Sequence in an ESSCertIDv2Sequence.
 */
package com.melrinia.security.pkix.cms;

import java.io.IOException;
import com.melrinia.util.DecodingException;
import com.melrinia.security.pkix.primitive.AbstractTaggedTemplate;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;

import java.io.InputStream;

/**
 * Парсер для элемента {@link ESSCertIDv2Sequence}.
 * 
 * 
 */
final class CrlParser extends AbstractTaggedTemplate {

    /**
     * Конструктор класса
     */
    public CrlParser() {
        super(CertificateDigestInfo.CODEC);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream inputStream)  throws DecodingException, IOException {
        // A non-sequence result from the delegate causes a ClassCastException. DecodingException
        // and IOException pass straight through to the caller.
        return new ESSCertIDv2Sequence((ASN1Sequence)delegate.decode(tag, inputStream));
    }

}
