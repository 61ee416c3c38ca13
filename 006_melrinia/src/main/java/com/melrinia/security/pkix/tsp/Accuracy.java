/*
 * Holds a time stamp accuracy as up to three integer components and writes them as one ASN.1
 * sequence. Each setter logs its argument, then stores null instead of any value whose intValue is
 * zero, so the getters return null for parts that are zero or were never set. encode adds seconds
 * with no tag, millis under tag 0 and micros under tag 1, each through addOptional, and then
 * encodes the sequence under the tag it was given.
 */
package com.melrinia.security.pkix.tsp;

import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Accuracy of a time stamp, given in seconds, milliseconds and microseconds.
 * A component set to zero is stored as absent.
 */
public class Accuracy extends TaggedPrimitive
{
    /**
     * Null when unset or when last set to zero; millis and micros below follow the same rule.
     */
    private AsnInteger seconds;
    private AsnInteger millis;
    private AsnInteger micros;

    //~ Static fields/initializers ===================================================================================================

    /** ASN.1 decoder */
    public static final Decoder2 DECODER = new AccuracyDecoder();

    //~ Constructors =================================================================================================================

    /**
     * Creates a new Accuracy object.
     */
    public Accuracy()
    {
        super(Accuracy.class);
    }

    //~ Methods ======================================================================================================================

    public AsnInteger getSeconds()
    {
        return seconds;
    }

    public void setSeconds(AsnInteger seconds)
    {
        this.debug("seconds = " + seconds);

        // Example: setSeconds with the value 0 clears the field, so a later encode passes null for
        // seconds. A null argument throws NullPointerException here.
        if (seconds.intValue() == 0)
        {
            this.seconds = null;
        }
        else
        {
            this.seconds = seconds;
        }
    }

    public AsnInteger getMillis()
    {
        return millis;
    }

    public void setMillis(AsnInteger millis)
    {
        this.debug("millis = " + millis);

        if (millis.intValue() == 0)
        {
            this.millis = null;
        }
        else
        {
            this.millis = millis;
        }
    }

    public AsnInteger getMicros()
    {
        return micros;
    }

    public void setMicros(AsnInteger micros)
    {
        this.debug("micros = " + micros);

        if (micros.intValue() == 0)
        {
            this.micros = null;
        }
        else
        {
            this.micros = micros;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void encode(Asn1Tag oid, OutputStream out)
        throws IOException
    {
        final ASN1Sequence seq = new ASN1Sequence();

        // Order matters here: seconds comes first with no tag, and context tags 0 and 1 keep
        // millis and micros apart when seconds is missing.
        seq.addOptional(this.seconds);
        seq.addOptional(Asn1Tag.valueOf(0), this.millis);
        seq.addOptional(Asn1Tag.valueOf(1), this.micros);

        seq.encode(oid, out);
    }
}
