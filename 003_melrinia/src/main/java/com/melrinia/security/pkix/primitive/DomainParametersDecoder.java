/*
 * Reads a sequence of four integers, an octet string, two more integers and an optional trailing
 * octet string, and passes them by position to the DomainParameters constructor.
 */
package com.melrinia.security.pkix.primitive;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.TaggedEncodable;

import java.io.InputStream;

final class DomainParametersDecoder extends BaseDecoder
{
    public DomainParametersDecoder()
    {
        super();

        // Indices 0 to 3 are prime, field, curveA and curveB, index 4 is the generator, and
        // indices 5 and 6 are order and cofactor, so this list must stay in step with
        // DomainParameters.encode.
        this.schema.add(AsnInteger.DECODER);
        this.schema.add(AsnInteger.DECODER);
        this.schema.add(AsnInteger.DECODER);
        this.schema.add(AsnInteger.DECODER);
        this.schema.add(OctetStringValue.DECODER);
        this.schema.add(AsnInteger.DECODER);
        this.schema.add(AsnInteger.DECODER);
        // Only the last element is optional, matching the one member that may be absent on encode.
        this.schema.addOptional(OctetStringValue.DECODER);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream in)
    {
        ASN1Sequence s = parseElements(tag, in);
        // The constructor checks the first seven values with verifyNotNull but takes index 7
        // unchecked.
        return new DomainParameters(
            (AsnInteger)s.getValue(0),
            (AsnInteger)s.getValue(1),
            (AsnInteger)s.getValue(2),
            (AsnInteger)s.getValue(3),
            (OctetStringValue)s.getValue(4),
            (AsnInteger)s.getValue(5),
            (AsnInteger)s.getValue(6),
            (OctetStringValue)s.getValue(7));
    }
}
