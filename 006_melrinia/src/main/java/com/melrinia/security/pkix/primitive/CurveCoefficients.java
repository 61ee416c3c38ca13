/*
 * Carries three integers, x0, c and an optional d, and encodes them as a SEQUENCE in that order,
 * with d passed through addOptional. Instances come from the constructor or from decode, which
 * runs DECODER, a ParameterTripleDecoder, through BerUtil.
 */
package com.melrinia.security.pkix.primitive;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class CurveCoefficients extends PrimitiveBase
{
    private final AsnInteger x0;

    private final AsnInteger c;

    private final AsnInteger d;

    public static final Decoder2 DECODER = new ParameterTripleDecoder();

    public CurveCoefficients(AsnInteger x0, AsnInteger c, AsnInteger d)
    {
        super(CurveCoefficients.class);

        debug(new StringBuilder().append("x0 = ").append(x0).append(", c = ")
            .append(c).append(", d = ").append(d).toString());

        // Only x0 and c are checked, so d may stay null and getD can then return null.
        PKIXUtils.verifyNotNull(x0, c);

        this.x0 = x0;
        this.c = c;
        this.d = d;
    }

    public AsnInteger getX0()
    {
        return x0;
    }

    public AsnInteger getC()
    {
        return c;
    }

    public AsnInteger getD()
    {
        return d;
    }

    /**
     * Only DecodingException is converted, to PKIXException code 2.
     */
    public static CurveCoefficients decode(byte[] data)
        throws PKIXException
    {
        try
        {
            return (CurveCoefficients)BerUtil.decode(
                DECODER, data);
        }
        catch (DecodingException e)
        {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException
    {
        // x0 and c are always written first, so a reader can rely on their positions whether or
        // not d follows.
        ASN1Sequence enc = new ASN1Sequence();

        enc.add(x0);
        enc.add(c);
        // d is optional and may be null
        enc.addOptional(d);

        // The caller's tag is passed straight to the sequence encoding.
        enc.encode(tag, out);
    }
}
