/*
 * Decodes an attribute as a two-element sequence, an object identifier followed by a tagged set of
 * values, and wraps both in an Attribute.
 */
package com.melrinia.security.pkix.primitive;

import com.melrinia.util.Asn1Value;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedValueSetReader;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.TaggedValueSet;

import java.io.InputStream;

final class AttributeDecoder extends BaseDecoder
{
    public AttributeDecoder()
    {
        super();

        // Schema order fixes the indices read in decode: index 0 is the identifier and index 1 is
        // the value set.
        this.schema.add(PolicyOid.DECODER);
        this.schema.add(new TaggedValueSetReader(Asn1Value.DECODER));
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream in)
    {
        ASN1Sequence s = parseElements(tag, in);
        return new Attribute(
                (PolicyOid)s.getValue(0),
                (TaggedValueSet)s.getValue(1));
    }
}
