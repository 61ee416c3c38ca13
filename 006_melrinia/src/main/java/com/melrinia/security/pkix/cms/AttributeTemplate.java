package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Set;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.primitive.Attribute;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a set of Attribute elements through the inherited registry and wraps the resulting set
 * in Attributes.
 */
final class AttributeTemplate extends AbstractPrimitiveDecoder2 {
    public AttributeTemplate() {
        super(Attribute.TEMPLATE);
    }
    
    @Override
    public final ASN1Parameters decode(final ASN1Tag in, final InputStream source) throws ASN1Exception, IOException {
        return new Attributes((ASN1Set)this.registry.decode(in, source));
    }
}
