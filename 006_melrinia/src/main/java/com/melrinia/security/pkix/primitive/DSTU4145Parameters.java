/*
 * Holds parameters p, q and a, plus an optional octet string dke. They are encoded as an outer
 * SEQUENCE whose first element is an inner SEQUENCE of p, q and a, and whose second element, when
 * set, is dke. The constructor requires p, q and a and leaves dke null until setDke is called. The
 * setters replace single fields afterwards, and decode reads the same layout back through
 * NestedParamsDecoder.
 */
package com.melrinia.security.pkix.primitive;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class DSTU4145Parameters extends PrimitiveBase
{
    private AsnInteger p;

    private AsnInteger q;

    private AsnInteger a;

    /**
     * Null after construction; while it stays null, encode writes only the inner sequence.
     */
    private OctetStringValue dke;

    public static final Decoder2 DECODER = new NestedParamsDecoder();

    public DSTU4145Parameters(AsnInteger p, AsnInteger q, AsnInteger a)
    {
        super(DSTU4145Parameters.class);

        debug(new StringBuilder().append("p = ").append(p).append(", q = ")
            .append(q).append(", a = ").append(a).toString());

        // This is the only null check; the setters below assign whatever value they receive.
        PKIXUtils.verifyNotNull(p, q, a);

        this.p = p;
        this.q = q;
        this.a = a;
    }

    public AsnInteger getP()
    {
        return p;
    }

    public void setP(AsnInteger p)
    {
        debug(new StringBuilder().append("p = ").append(p).toString());

        this.p = p;
    }

    public AsnInteger getQ()
    {
        return q;
    }

    public void setQ(AsnInteger q)
    {
        debug(new StringBuilder().append("q = ").append(q).toString());

        this.q = q;
    }

    public AsnInteger getA()
    {
        return a;
    }

    public void setA(AsnInteger a)
    {
        debug(new StringBuilder().append("a = ").append(a).toString());

        this.a = a;
    }

    public void setDke(OctetStringValue dke)
    {
        debug(new StringBuilder().append("dke = ").append(dke).toString());

        this.dke = dke;
    }

    public OctetStringValue getDke()
    {
        return this.dke;
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException
    {
        ASN1Sequence enc = new ASN1Sequence();
        // p, q and a go into their own sequence nested in enc, so together they form one element
        // beside dke rather than three separate ones.
        ASN1Sequence sequence = new ASN1Sequence();

        sequence.add(p);
        sequence.add(q);
        sequence.add(a);

        enc.add(sequence);
        // Skipped when dke is null, which leaves enc with the inner sequence as its only element.
        enc.addOptional(dke);

        enc.encode(tag, out);
    }

    /**
     * Only DecodingException is converted, to PKIXException code 2.
     */
    public static DSTU4145Parameters decode(byte[] data)
        throws PKIXException
    {
        try
        {
            return (DSTU4145Parameters)BerUtil.decode(
                DECODER, data);
        }
        catch (DecodingException e)
        {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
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
