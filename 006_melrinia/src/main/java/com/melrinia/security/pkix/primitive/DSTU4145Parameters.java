package com.melrinia.security.pkix.primitive;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Decoder2;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.asn1.IntegerValue;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Unlike the other primitives here, the fields are mutable, and the setters perform no null check.
 */
public class DSTU4145Parameters extends TaggedPrimitive
{
    private IntegerValue p;

    private IntegerValue q;

    private IntegerValue a;

    /**
     * Stays null unless setDke is called.
     */
    private Asn1OctetString dke;

    public static final ASN1Decoder DECODER = new NestedParamsDecoder();

    /**
     * p, q and a are required. dke can only be supplied through setDke.
     */
    public DSTU4145Parameters(IntegerValue p, IntegerValue q, IntegerValue a)
    {
        super(DSTU4145Parameters.class);

        debug(new StringBuilder().append("p = ").append(p).append(", q = ")
            .append(q).append(", a = ").append(a).toString());

        PKIXUtils.verifyNotNull(p, q, a);

        this.p = p;
        this.q = q;
        this.a = a;
    }

    public IntegerValue getP()
    {
        return p;
    }

    public void setP(IntegerValue p)
    {
        debug(new StringBuilder().append("p = ").append(p).toString());

        this.p = p;
    }

    public IntegerValue getQ()
    {
        return q;
    }

    public void setQ(IntegerValue q)
    {
        debug(new StringBuilder().append("q = ").append(q).toString());

        this.q = q;
    }

    public IntegerValue getA()
    {
        return a;
    }

    public void setA(IntegerValue a)
    {
        debug(new StringBuilder().append("a = ").append(a).toString());

        this.a = a;
    }

    public void setDke(Asn1OctetString dke)
    {
        debug(new StringBuilder().append("dke = ").append(dke).toString());

        this.dke = dke;
    }

    public Asn1OctetString getDke()
    {
        return this.dke;
    }

    @Override
    public void encode(ASN1Tag tag, OutputStream out) throws IOException
    {
        // p, q and a are nested in an inner sequence, and the optional dke follows outside it. The
        // decoder depends on this shape.
        ASN1Encoder enc = new ASN1Encoder();
        ASN1Encoder sequence = new ASN1Encoder();

        sequence.add(p);
        sequence.add(q);
        sequence.add(a);

        enc.add(sequence);
        // addOptional is used because dke may still be null here.
        enc.addOptional(dke);

        enc.encode(tag, out);
    }

    /**
     * Only ASN1Exception is converted, to PKIXException code 2.
     */
    public static DSTU4145Parameters decode(byte[] data)
        throws PKIXException
    {
        try
        {
            return (DSTU4145Parameters)ASN1Decoder2.decode(
                DECODER, data);
        }
        catch (ASN1Exception e)
        {
            throw new PKIXException(2, e);
        }
    }

    @Override
    public String toString()
    {
        return new StringBuilder().append("DSTU4145Params [p=").append(p)
            .append(", q=").append(q).append(", a=").append(a)
            .append(", dke=").append(dke).append("]").toString();
    }
}
