/*
 * Decodes a sequence of an object identifier and an optional explicitly tagged [0] octet string
 * into a ContentInfo2. The identifier becomes its content type and the octet string, when present,
 * becomes its content.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1OctetStringDecoder;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.ExplicitTaggedParser;
import com.melrinia.util.ObjectIdentifierDecoder;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.TaggedValue;

import java.io.InputStream;

final class OriginatorIdentifierDecoder extends BaseDecoder {
    public OriginatorIdentifierDecoder() {
        this.schema.add(new ObjectIdentifierDecoder());
        // With explicit tagging the parsed value arrives as a TaggedValue, and the octet string
        // sits inside it.
        this.schema.addOptional(new ExplicitTaggedParser(Asn1Tag.valueOf(0L), new Asn1OctetStringDecoder()));
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag expectedTag, InputStream source) {
        ASN1Sequence elements = this.parseElements(expectedTag, source);
        PolicyOid contentType = (PolicyOid) elements.getValue(0);
        // A null at index 1 means the optional element was missing, and the content stays null.
        // Otherwise the octet string is unwrapped from its TaggedValue.
        OctetStringValue content = elements.getValue(1) == null ? null : (OctetStringValue) ((TaggedValue) elements.getValue(1)).getValue();
        ContentInfo2 value = new ContentInfo2(contentType);
        value.setContent(content);
        return value;
    }
}
