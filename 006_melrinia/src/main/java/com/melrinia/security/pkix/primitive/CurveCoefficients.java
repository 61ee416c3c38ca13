package com.melrinia.security.pkix.primitive;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Decoder2;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.IntegerValue;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class CurveCoefficients extends TaggedPrimitive
{
    private final IntegerValue x0;

    private final IntegerValue c;

    private final IntegerValue d;

    /**
     * Decoding may yield a null d when the third integer is absent.
     */
    public static final ASN1Decoder DECODER = new ParameterTripleDecoder();

    public CurveCoefficients(IntegerValue x0, IntegerValue c, IntegerValue d)
    {
        super(CurveCoefficients.class);

        debug(new StringBuilder().append("x0 = ").append(x0).append(", c = ")
            .append(c).append(", d = ").append(d).toString());

        // d is deliberately left unchecked, since it is optional and may be null.
        PKIXUtils.verifyNotNull(x0, c);

        this.x0 = x0;
        this.c = c;
        this.d = d;
    }

    public IntegerValue getX0()
    {
        return x0;
    }

    public IntegerValue getC()
    {
        return c;
    }

    public IntegerValue getD()
    {
        return d;
    }

    /**
     * Only ASN1Exception is converted, to PKIXException code 2.
     */
    public static CurveCoefficients decode(byte[] data)
        throws PKIXException
    {
        try
        {
            return (CurveCoefficients)ASN1Decoder2.decode(
                DECODER, data);
        }
        catch (ASN1Exception e)
        {
            throw new PKIXException(2, e);
        }
    }

    @Override
    public void encode(ASN1Tag tag, OutputStream out) throws IOException
    {
        ASN1Encoder enc = new ASN1Encoder();

        // x0 and c come first in fixed order, and the optional d follows last.
        enc.add(x0);
        enc.add(c);
        // d is optional and may be null
        enc.addOptional(d);

        enc.encode(tag, out);
    }
}
