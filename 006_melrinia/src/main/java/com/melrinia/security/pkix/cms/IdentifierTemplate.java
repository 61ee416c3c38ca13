/*
 * Turns a decoded sequence into a ContentInfo2 that carries the identifier and, when present, the
 * octet string unwrapped from its explicit tag. The constructor registers the field decoders in
 * wire order, and decode reads them back by index.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.TaggedObject2;
import com.melrinia.util.ExplicitTaggedParser;
import com.melrinia.util.ObjectIdentifierDecoder;
import com.melrinia.util.Asn1OctetStringDecoder;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

/**
 * Decodes an identifier followed by an optional octet string under explicit tag [0], building a
 * ContentInfo2.
 */
final class IdentifierTemplate extends AbstractPrimitiveDecoder {
    public IdentifierTemplate() {
        this.builder.add(new ObjectIdentifierDecoder());
        // When this optional field is absent, slot 1 is null and the content handed to setContent
        // stays null.
        this.builder.addOptional(new ExplicitTaggedParser(Asn1Tag.valueOf(0L), new Asn1OctetStringDecoder()));
    }
    
    @Override
    public final TaggedEncodable decode(final Asn1Tag tag, final InputStream source) {
        final ASN1Sequence dec = decodeSequence(tag, source);
        final PolicyOid id = (PolicyOid)dec.get(0);
        OctetStringValue content = null;
        if (dec.get(1) != null) {
            // The explicit tag wrapper is removed here, so only the inner octet string reaches
            // setContent.
            content = (OctetStringValue)((TaggedObject2)dec.get(1)).getValue();
        }
        final ContentInfo2 ci = new ContentInfo2(id);
        ci.setContent(content);
        return ci;
    }
}
