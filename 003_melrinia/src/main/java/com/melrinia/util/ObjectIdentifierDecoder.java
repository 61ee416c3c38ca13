/*
 * Decodes an ASN.1 OBJECT IDENTIFIER from a stream into a PolicyOid. Asn1Object first reads the
 * header, whose tag, form and declared length are checked. The content octets are then read from
 * the same stream as base-128 subidentifiers, where a set high bit means more bytes follow. The
 * first subidentifier is split into the first two arc values and the rest are taken as they are.
 * The one-argument decode uses PolicyOid.TAG; the two-argument form lets a caller expect a
 * different tag.
 */
package com.melrinia.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ObjectIdentifierDecoder
        implements Decoder2
{
    public Asn1Tag getTag()
    {
        return PolicyOid.TAG;
    }

    @Override
    public boolean matchesTag(Asn1Tag tag)
    {
        return tag.equals(PolicyOid.TAG);
    }

    public TagClass getForm()
    {
        return PolicyOid.DER_ENCODING;
    }

    public boolean isForm(TagClass form)
    {
        return form == PolicyOid.DER_ENCODING;
    }

    @Override
    public TaggedEncodable decode(InputStream input)
            throws DecodingException, IOException
    {
        return decode(getTag(), input);
    }

    @Override
    public TaggedEncodable decode(Asn1Tag tag, InputStream input)
            throws DecodingException, IOException
    {
        try {
            Asn1Object object = new Asn1Object(input);

            // The tag must equal the requested tag, not necessarily PolicyOid.TAG.
            if (object.getTag().equals(tag) == false)
                throw new DecodingException("Incorrect tag for OBJECT IDENTIFIER: " + object.getTag());

            if (object.getForm() != getForm())
                throw new DecodingException("Incorrect form for OBJECT IDENTIFIER");

            long length = object.getLength();
            // An empty body cannot hold the mandatory first subidentifier.
            if (length < 1)
                throw new DecodingException("Invalid 0 length for OBJECT IDENTIFIER");

            List ids = new ArrayList();

            // Read the first subidentifier
            byte firstByte = readOidByte(input);
            // Bytes are accumulated seven bits at a time. For example, 0x86 0x48 gives (6 << 7) |
            // 0x48 = 840.
            long first = firstByte & 0x7f;
            int firstBits = 7;
            while ((firstByte & 0x80) != 0) {
                // With nine seven-bit groups at most, the value fits in 63 bits and a signed long
                // never overflows.
                firstBits += 7;
                if (firstBits > 63)
                    throw new DecodingException("OBJECT IDENTIFIER element too long; max is 63 bits");
                firstByte = readOidByte(input);
                // Together with the decrement after the loop, length drops by exactly the number
                // of bytes this subidentifier used.
                --length;
                first = (first << 7) | (firstByte & 0x7f);
            }
            --length;
            // Second arc value: first 42 gives 42 % 40 = 2, and first 88 (at least 80) gives 88 -
            // 80 = 8.
            long count = first < 80 ? first % 40 : first - 80;
            // The second value is added first and the first value is then inserted at index 0, so
            // the list reads first, second. For example, 42 becomes 1.2.
            ids.add(Long.valueOf(count));

            // The first subidentifier carries the first two components: value / 40 and value % 40,
            // with the first component capped at 2 and the remainder going to the second.
            ids.add(0, Long.valueOf(first < 80 ? first / 40 : 2));

            // Now read the rest of the subidentifiers
            while (length > 0) {
                long id = 0;
                int bitCount = 0;
                for (;;) {
                    // The same 63-bit cap applies to each later subidentifier; a tenth
                    // continuation byte is rejected.
                    bitCount += 7;
                    if (bitCount > 63)
                        throw new DecodingException("OBJECT IDENTIFIER element too long; max is 63 bits");

                    byte b = readOidByte(input);
                    --length;

                    id = id << 7;
                    id = id | (b & 0x7f);

                    // A clear high bit ends the subidentifier, and the outer loop starts the next
                    // one while declared bytes remain.
                    if ((b & 0x80) == 0)
                        break;
                }

                ids.add(Long.valueOf(id));
            }

            long[] result = new long[ids.size()];
            for (int i = 0; i < result.length; ++i)
                result[i] = ((Long) ids.get(i)).longValue();

            return new PolicyOid(result);
        }
        catch (DecodingException e) {
            // Rewraps with the type name so the failure names the OBJECT IDENTIFIER context.
            throw new DecodingException(e, "ASN1ObjectIdentifier");
        }
    }

    private static byte readOidByte(InputStream input)
            throws DecodingException, IOException
    {
        int result = input.read();
        // A stream that ends before the declared length is used up is reported as a decoding error
        // rather than returned as -1.
        if (result == -1)
            throw new DecodingException("End-of-file reached while decoding OBJECT IDENTIFIER");
        Asn1Assert.assertTrue((result & 0xFF) == result);
        return (byte) result;
    }
}
