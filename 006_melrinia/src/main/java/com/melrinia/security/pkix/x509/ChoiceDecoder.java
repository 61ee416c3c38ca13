/*
 * Decodes one of three alternative ASN.1 values (a SEQUENCE OF, an INTEGER, or the type registered
 * as ASN1OtherType) and wraps it in a TaggedChoice. The template holds the three alternatives, and
 * the tag of the decoded value picks the matching factory method.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.DecodingException;
import com.melrinia.security.asn1.ASN1Integer;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.asn1.ASN1OtherType;
import com.melrinia.security.asn1.ASN1SequenceOf;
import com.melrinia.security.asn1.ASN1TaggedValue;
import com.melrinia.security.pkix.primitive.SequenceBasedParser;
import com.melrinia.util.Asn1Assert;

import java.io.IOException;
import java.io.InputStream;

final class ChoiceDecoder extends SequenceBasedParser
{
    public ChoiceDecoder()
    {
        template.add(ASN1SequenceOf.TEMPLATE);
        template.add(ASN1Integer.TEMPLATE);
        template.add(ASN1OtherType.TEMPLATE);
    }

    @Override
    public final TaggedEncodable decode(InputStream in) throws DecodingException, IOException
    {
        TaggedEncodable result = null;
        final ASN1TaggedValue dt = (ASN1TaggedValue) template.decode(in);
        // The first two branches compare tags with ==, so they match only when the decoded tag is
        // the same object as the TAG constant; any other tag falls through to the final branch.
        if(dt.getTag()== ASN1SequenceOf.TAG)
        {
            result = TaggedChoice
                    .ofSequence((ASN1SequenceOf)dt.getValue());
        }
        else
        if(dt.getTag()== ASN1Integer.TAG)
        {
            result = TaggedChoice
                    .ofInteger((ASN1Integer)dt.getValue());
        }
        else
        {
            // Before the value is cast, this checks that the remaining tag is the ASN1OtherType
            // tag.
            Asn1Assert.assertTrue(dt.getTag().equals(ASN1OtherType.TAG));
            result = TaggedChoice
                            .ofTypeThree((ASN1OtherType)dt.getValue());
        }
        return result;
    }
}
