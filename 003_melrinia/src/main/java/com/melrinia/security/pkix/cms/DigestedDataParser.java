/*
 * Decodes a DigestedData by reading three elements in schema order: an integer, a KekRecipientInfo
 * and a tag-1 AttributeSet2. It then passes them by position to the three-argument constructor.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Assert;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.TaggedEncodable;

import java.io.InputStream;

/**
 * Парсер для элемента {@link DigestedData}
 * 
 * 
 */
final class DigestedDataParser extends BaseDecoder {

    /**
     * Конструктор класса. Внутри происходит инициализиция схемы распознавания
     * элементов
     */
    public DigestedDataParser() {
        schema.add(AsnInteger.DECODER);
        schema.add(KekRecipientInfo.DECODER);
        schema.add(Asn1Tag.valueOf((1L)), AttributeSet2.DECODER);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag prevTag, InputStream stream) {
        ASN1Sequence seq = parseElements(prevTag, stream);
        // The positional casts below rely on exactly three parsed elements, in the same order the
        // constructor added them to the schema.
        Asn1Assert.assertTrue(seq.size() == 3);
        
        return new DigestedData(
                (AsnInteger)seq.get(0),
                (KekRecipientInfo)seq.get(1),
                (AttributeSet2)seq.get(2)
            );
    }

}
