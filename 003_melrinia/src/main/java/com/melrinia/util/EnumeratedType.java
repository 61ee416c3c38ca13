/*
 * Decodes a BER ENUMERATED value from a stream into an ASN1Enumerated. It reads the element with
 * Asn1Object, checks it against the requested tag, rejects empty content, then reads the content
 * octets and wraps them.
 */
package com.melrinia.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes {@link com.melrinia.util.ASN1Enumerated} objects.
 *
 * @see com.melrinia.util.ASN1Enumerated
 */
public class EnumeratedType extends DefaultDecoder implements Decoder2{

	//  from DefaultDecoder

	@Override
	protected Asn1Tag defaultTag()
	{
	    return ASN1Enumerated.TAG;
	}

    @Override
    public boolean matchesTag(Asn1Tag tag)
    {
        return tag.equals(ASN1Enumerated.TAG);
    }

    @Override
    public TaggedEncodable decode(Asn1Tag tag, InputStream inStream)
        throws DecodingException, IOException
    {
        try
        {
            Asn1Object octetString = new Asn1Object(inStream);

            octetString.checkTagAndForm(tag, AsnInteger.DEFAULT_CLASS);

            // An ENUMERATED needs at least one content octet, so a zero length is rejected before
            // any buffer is allocated.
            if (octetString.getLength() < 1)
            {
                throw new DecodingException("Invalid 0 length for ENUMERATED");
            }

            // Exactly getLength() octets are read from the same stream the Asn1Object was built
            // from.
            byte [] octets = new byte[(int) octetString.getLength()];
            BerUtil.readFully(octets, inStream);
            return new ASN1Enumerated(octets);
        }
        catch (DecodingException e)
        {
            // Adds "ASN1Enumerated" as context to decoding failures; an IOException passes through
            // unwrapped.
            throw new DecodingException(e, "ASN1Enumerated");
        }
    }
}
