package com.melrinia.security.pkix.primitive;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1OctetString;

import java.io.InputStream;

/**
 * Reads two consecutive octet strings and builds EncryptionParameters from them. Element 0 and
 * element 1 follow the order the template was filled.
 */
final class PairDecoder extends AbstractPrimitiveDecoder
{
    public PairDecoder()
    {
        template.add(Asn1OctetString.DECODER);
        template.add(Asn1OctetString.DECODER);
    }

    @Override
    public final ASN1Parameters decode(ASN1Tag tag, InputStream in)
    {
        // The result holds the two values in the same order as the template entries.
        ASN1Encoder sequence = decodeSequence(tag, in);

        return new EncryptionParameters((Asn1OctetString)sequence
            .get(0), (Asn1OctetString)sequence.get(1));
    }
}
