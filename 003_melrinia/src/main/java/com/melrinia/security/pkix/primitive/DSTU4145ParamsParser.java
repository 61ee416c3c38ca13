package com.melrinia.security.pkix.primitive;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1ChoiceValue;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnChoice;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;

import java.io.InputStream;

/**
 * Decodes DSTU4145Params ::= SEQUENCE { CHOICE { ecbinary ECBinary, namedCurve OBJECT IDENTIFIER },
 * dke OCTET STRING OPTIONAL }.
 */
final class DSTU4145ParamsParser extends BaseDecoder
{
    public DSTU4145ParamsParser()
    {
        AsnChoice ecparams = new AsnChoice();
        ecparams.addChoice(ECBinary.DECODER);
        ecparams.addChoice(PolicyOid.DECODER);
        schema.add(ecparams);
        schema.addOptional(OctetStringValue.DECODER);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream in)
    {
        ASN1Sequence s = parseElements(tag, in);
        return new DSTU4145Params((Asn1ChoiceValue) s.getValue(0), (OctetStringValue) s.getValue(1));
    }
}
