package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Any;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Explicit;
import com.melrinia.security.asn1.ASN1IA5String;
import com.melrinia.security.asn1.ASN1Object;
import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1OctetString;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.ASN1TaggedValue;
import com.melrinia.security.pkix.primitive.BaseDecoder;

import java.io.IOException;
import java.io.InputStream;

public final class GeneralNameDecoder extends BaseDecoder
{
    public GeneralNameDecoder()
    {
        // Context tags 0 to 8 cover the nine GeneralName alternatives; all are implicit except 4.
        template.add(ASN1Tag.contextSpecific(0L), OtherName.TEMPLATE);
        template.add(ASN1Tag.contextSpecific(1L), ASN1IA5String.TEMPLATE);
        template.add(ASN1Tag.contextSpecific(2L), ASN1IA5String.TEMPLATE);
        template.add(ASN1Tag.contextSpecific(3L), ASN1Any.TEMPLATE);
        // Tag 4 is explicit because its content is a CHOICE, which cannot be implicitly tagged.
        template.add(ASN1Explicit.of(ASN1Tag.contextSpecific(4L), X500Name.DECODER));
        template.add(ASN1Tag.contextSpecific(5L), ASN1Any.TEMPLATE);
        template.add(ASN1Tag.contextSpecific(6L), ASN1IA5String.TEMPLATE);
        template.add(ASN1Tag.contextSpecific(7L), ASN1OctetString.TEMPLATE);
        template.add(ASN1Tag.contextSpecific(8L), ASN1ObjectIdentifier.TEMPLATE);
    }

    @Override
    public final ASN1Object decode(InputStream in) throws ASN1Exception, IOException
    {
        final ASN1TaggedValue dt = (ASN1TaggedValue) template.decode(in);
        // The tag alone selects the type, so the tag numbers above must stay in step with
        // GeneralNameType.forTag.
        final GeneralNameType type = GeneralNameType.forTag(dt.getTag());
        ASN1Object value;
        if (type == GeneralNameType.DIRECTORY_NAME)
        {
            // directoryName is explicitly tagged, so unwrap the inner name
            value = ((ASN1Explicit)dt.getValue()).getInner();
        }
        else
        {
            value = dt.getValue();
        }
        return new GeneralName(type, value);
    }
}
