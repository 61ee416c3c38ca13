/*
 * Reads a Time value stored in either of two encodings, tried through an AsnChoice holding
 * TimestampMessage.SERIALIZER and DateValue.DECODER. matchesTag accepts a tag if either choice
 * accepts it. decode takes the chosen value and its tag, and labels the Time UTC_TIME when that
 * tag is TimestampMessage.TAG and GENERALIZED_TIME otherwise. The tagged decode ignores its tag
 * argument and reads in the same way.
 */
package com.melrinia.security.pkix.primitive;

import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnChoice;
import com.melrinia.util.Asn1ChoiceValue;
import com.melrinia.util.DateValue;
import com.melrinia.util.TimeValue;
import com.melrinia.util.TimestampMessage;

import java.io.IOException;
import java.io.InputStream;

public final class TimeDecoder implements Decoder2
{
    private final AsnChoice template = new AsnChoice();

    public TimeDecoder()
    {
        template.addChoice(TimestampMessage.SERIALIZER);
        template.addChoice(DateValue.DECODER);
    }

    @Override
    public final boolean matchesTag(Asn1Tag next)
    {
        return template.matchesTag(next);
    }

    @Override
    public final TaggedEncodable decode(InputStream in)
        throws DecodingException, IOException
    {
        // The template only accepts UTCTime or DateValue, so the value is one of those two.
        Asn1ChoiceValue decoded = (Asn1ChoiceValue)template
            .decode(in);

        // Tags are compared by reference, and any tag other than TimestampMessage.TAG is treated as
        // DateValue.
        if (decoded.getTag() == TimestampMessage.TAG)
        {
            // The decoded value is used as is, and only the Type label differs between the two
            // branches.
            return new Time(Time.Type.UTC_TIME, (TimeValue)decoded.getValue());
        }
        else
        {
            return new Time(Time.Type.GENERALIZED_TIME, (TimeValue)decoded
                .getValue());
        }
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag,
        InputStream in) throws DecodingException, IOException
    {
        return decode(in);
    }
}
