package com.melrinia.security.pkix.tsp;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.IntegerValue;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Accuracy of a time stamp, given in seconds, milliseconds and microseconds.
 * A component set to zero is stored as absent.
 */
public class Accuracy extends TaggedPrimitive
{
    private IntegerValue seconds;
    private IntegerValue millis;
    private IntegerValue micros;

    //~ Static fields/initializers ===================================================================================================

    /** ASN.1 decoder */
    public static final ASN1Decoder DECODER = new AccuracyDecoder();

    //~ Constructors =================================================================================================================

    /**
     * Creates a new Accuracy object.
     */
    public Accuracy()
    {
        super(Accuracy.class);
    }

    //~ Methods ======================================================================================================================

    public IntegerValue getSeconds()
    {
        return seconds;
    }

    public void setSeconds(IntegerValue seconds)
    {
        this.debug("seconds = " + seconds);

        // A zero component is stored as absent, so encode leaves it out of the sequence. A null
        // argument fails here before anything is stored.
        if (seconds.intValue() == 0)
        {
            this.seconds = null;
        }
        else
        {
            this.seconds = seconds;
        }
    }

    public IntegerValue getMillis()
    {
        return millis;
    }

    public void setMillis(IntegerValue millis)
    {
        this.debug("millis = " + millis);

        // Same rule as seconds: a zero value clears the field instead of storing a zero.
        if (millis.intValue() == 0)
        {
            this.millis = null;
        }
        else
        {
            this.millis = millis;
        }
    }

    public IntegerValue getMicros()
    {
        return micros;
    }

    public void setMicros(IntegerValue micros)
    {
        this.debug("micros = " + micros);

        // Same rule as seconds: a zero value clears the field instead of storing a zero.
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
    public void encode(ASN1Tag oid, OutputStream out)
        throws IOException
    {
        // Absent components are skipped, so a default Accuracy encodes as an empty sequence.
        final ASN1Encoder seq = new ASN1Encoder();

        seq.addOptional(this.seconds);
        seq.addOptional(this.millis);
        seq.addOptional(this.micros);

        seq.encode(oid, out);
    }
}
