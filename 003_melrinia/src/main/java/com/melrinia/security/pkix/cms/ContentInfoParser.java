/*
 * Decoder that reads a tagged element through the delegate built from
 * KeyAgreeRecipientInfo2.CODEC, expects an ASN1Sequence back and wraps it in a SignatureSet.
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
 * Парсер для элемента {@link SignatureSet}.
 * 
 * 
 */
final class ContentInfoParser extends AbstractTaggedTemplate {

    /**
     * Конструктор класса
     */
    public ContentInfoParser() {
        super(KeyAgreeRecipientInfo2.CODEC);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream inputStream)  throws DecodingException, IOException {
        // The cast throws ClassCastException if the delegate yields anything but an ASN1Sequence.
        // DecodingException and IOException from the delegate reach the caller unchanged.
        ASN1Sequence seq = (ASN1Sequence)delegate.decode(tag, inputStream);
        return new SignatureSet(seq);
    }

}
