package com.melrinia.security.pkix.primitive;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.ChoiceTemplate;
import com.melrinia.security.asn1.ChoiceValue;
import com.melrinia.security.asn1.GeneralizedTime;
import com.melrinia.security.asn1.TimeValue;
import com.melrinia.security.asn1.UTCTime;

import java.io.IOException;
import java.io.InputStream;

public final class TimeDecoder implements ASN1Decoder
{
    private final ChoiceTemplate template = new ChoiceTemplate();

    public TimeDecoder()
    {
        template.add(UTCTime.DECODER);
        template.add(GeneralizedTime.DECODER);
    }

    @Override
    public final boolean canDecode(ASN1Tag next)
    {
        return template.canDecode(next);
    }

    @Override
    public final ASN1Parameters decode(InputStream in)
        throws ASN1Exception, IOException
    {
        // The template only accepts UTCTime or GeneralizedTime, so the value is one of those two.
        ChoiceValue decoded = (ChoiceValue)template
            .decode(in);

        // Tags are compared by reference, and any tag other than UTCTime.TAG is treated as
        // GeneralizedTime.
        if (decoded.getTag() == UTCTime.TAG)
        {
            return new Time(Time.Type.UTC_TIME, (TimeValue)decoded.getValue());
        }
        else
        {
            return new Time(Time.Type.GENERALIZED_TIME, (TimeValue)decoded
                .getValue());
        }
    }

    @Override
    public final ASN1Parameters decode(ASN1Tag tag,
        InputStream in) throws ASN1Exception, IOException
    {
        // The outer tag is ignored, because the choice is resolved from the stream itself.
        return decode(in);
    }
}
