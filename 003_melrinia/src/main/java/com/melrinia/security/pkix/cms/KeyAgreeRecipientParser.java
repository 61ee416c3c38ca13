/*
 * Decodes a KeyAgreeRecipientInfo2 from a two-entry sequence: an identifier read by
 * KeyAgreeRecipientIdentifier.CODEC, followed by an octet string.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Assert;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.TaggedEncodable;

import java.io.InputStream;

/**
 * Парсер для элемента {@link KeyAgreeRecipientInfo2}.
 * 
 * 
 */
final class KeyAgreeRecipientParser extends BaseDecoder {

    /**
     * Конструктор класса. В конструкторе происходит инициализация схемы со списком полей элемента.
     */
    public KeyAgreeRecipientParser() {
        schema.add(KeyAgreeRecipientIdentifier.CODEC);
        schema.add(OctetStringValue.DECODER);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream inputStream) {
        ASN1Sequence seq = parseElements(tag, inputStream);
        // Both schema entries are mandatory, so exactly two parsed elements are required before
        // they are cast by position and handed to the constructor.
        Asn1Assert.assertTrue(seq.size() == 2);
        return new KeyAgreeRecipientInfo2(
            (KeyAgreeRecipientIdentifier) seq.get(0),
            (OctetStringValue) seq.get(1));
    }

}
