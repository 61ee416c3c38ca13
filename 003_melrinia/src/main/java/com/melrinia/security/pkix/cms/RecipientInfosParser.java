/*
 * Decoder that reads a collection of SignerInfo elements through the inherited structure decoder
 * and wraps the resulting TaggedValueSet in SignerInfos.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.security.pkix.primitive.PrimitiveParser;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.TaggedValueSet;

import java.io.IOException;
import java.io.InputStream;

/**
 * Парсер для элемента {@link SignerInfos}.
 * 
 * 
 */
final class RecipientInfosParser extends PrimitiveParser {

    /**
     * Конструктор класса
     */
    public RecipientInfosParser() {
        super(SignerInfo.DECODER);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream inputStream)
        throws DecodingException, IOException {
        // The cast assumes the structure built from SignerInfo.DECODER yields a TaggedValueSet.
        // Decoding and I/O failures propagate to the caller.
        TaggedValueSet valueSet = (TaggedValueSet)structure.decode(tag, inputStream);
        return new SignerInfos(valueSet);
    }

}
