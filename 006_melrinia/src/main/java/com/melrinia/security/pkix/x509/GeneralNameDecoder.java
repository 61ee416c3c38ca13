/*
 * Decodes a GeneralName CHOICE. The constructor registers one alternative for each context tag 0
 * through 8, and decode reads whichever alternative is present, maps its tag to a GeneralNameType
 * and pairs that type with the decoded value. Tag 4 is the only alternative registered as an
 * explicit wrapper, around X500Name.DECODER; the others are registered directly under their tag.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Any;
import com.melrinia.util.DecodingException;
import com.melrinia.security.asn1.ASN1Explicit;
import com.melrinia.security.asn1.ASN1IA5String;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.PolicyOid;
import com.melrinia.security.asn1.ASN1OctetString;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.asn1.ASN1TaggedValue;
import com.melrinia.security.pkix.primitive.SequenceBasedParser;

import java.io.IOException;
import java.io.InputStream;

public final class GeneralNameDecoder extends SequenceBasedParser
{
    public GeneralNameDecoder()
    {
        // Tags 1, 2 and 6 share the IA5String template; tags 3 and 5 use ASN1Any, so GeneralName
        // receives those as ASN1Any values.
        template.add(Asn1Tag.valueOf(0L), OtherName.TEMPLATE);
        template.add(Asn1Tag.valueOf(1L), ASN1IA5String.TEMPLATE);
        template.add(Asn1Tag.valueOf(2L), ASN1IA5String.TEMPLATE);
        template.add(Asn1Tag.valueOf(3L), ASN1Any.TEMPLATE);
        template.add(ASN1Explicit.of(Asn1Tag.valueOf(4L), X500Name.DECODER));
        template.add(Asn1Tag.valueOf(5L), ASN1Any.TEMPLATE);
        template.add(Asn1Tag.valueOf(6L), ASN1IA5String.TEMPLATE);
        template.add(Asn1Tag.valueOf(7L), ASN1OctetString.TEMPLATE);
        template.add(Asn1Tag.valueOf(8L), PolicyOid.DECODER);
    }

    @Override
    public final TaggedEncodable decode(InputStream in) throws DecodingException, IOException
    {
        final ASN1TaggedValue dt = (ASN1TaggedValue) template.decode(in);
        // The tag of the alternative actually present, one of the nine registered above, picks the
        // GeneralNameType.
        final GeneralNameType type = GeneralNameType.forTag(dt.getTag());
        TaggedEncodable value;
        if (type == GeneralNameType.DIRECTORY_NAME)
        {
            // directoryName is explicitly tagged, so unwrap the inner name
            value = ((ASN1Explicit)dt.getValue()).getInner();
        }
        else
        {
            value = dt.getValue();
        }
        // For tag 4 the GeneralName holds the inner X500 name rather than the explicit wrapper, so
        // it has the same shape as the other alternatives.
        return new GeneralName(type, value);
    }
}
