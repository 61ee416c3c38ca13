package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.asn1.Asn1TaggedObject;
import com.melrinia.security.asn1.ExplicitTemplate;
import com.melrinia.security.asn1.ObjectIdentifierTemplate;
import com.melrinia.security.asn1.OctetStringTemplate;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

/**
 * Decodes an identifier followed by an optional octet string under explicit tag [0], building a
 * ContentInfo.
 */
final class IdentifierTemplate extends AbstractPrimitiveDecoder {
    public IdentifierTemplate() {
        this.builder.addElement(new ObjectIdentifierTemplate());
        this.builder.addOptionalElement(new ExplicitTemplate(ASN1Tag.contextSpecific(0L), new OctetStringTemplate()));
    }
    
    @Override
    public final ASN1Parameters decode(final ASN1Tag in, final InputStream source) {
        final ASN1Encoder dec = decodeSequence(in, source);
        final ASN1ObjectIdentifier id = (ASN1ObjectIdentifier)dec.elementAt(0);
        Asn1OctetString content = null;
        // Slot 1 is null when the tagged element is absent; otherwise the octet string is
        // unwrapped from its explicit tag.
        if (dec.elementAt(1) != null) {
            content = (Asn1OctetString)((Asn1TaggedObject)dec.elementAt(1)).getContent();
        }
        final ContentInfo ci = new ContentInfo(id);
        ci.setContent(content);
        return ci;
    }
}
