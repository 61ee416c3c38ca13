/*
 * Holds three required integers, k, j and l, and encodes them as a SEQUENCE in that order, as the
 * class comment describes. Its tag comes from TaggedPrimitive, which gives the SEQUENCE tag, and
 * encode also falls back on that tag when the caller passes none. decode reads the same layout
 * back through ThreePartParamsDecoder and BerUtil, turning a DecodingException into PKIXException
 * code 2.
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

/**
 *
 *
 * <code><pre>
 * Pentanomial ::= SEQUENCE
 * {
 *   k INTEGER,
 *   j INTEGER,
 *   l INTEGER
 * }
 *
 * </pre></code>
 */
public class Pentanomial extends TaggedPrimitive
{
    private final AsnInteger k;

    private final AsnInteger j;

    private final AsnInteger l;

    public static final Decoder2 DECODER = new ThreePartParamsDecoder();

    public Pentanomial(AsnInteger k, AsnInteger j, AsnInteger l)
    {
        super(Pentanomial.class);
        
        debug(new StringBuilder().append("k = ").append(k).append(", j = ")
            .append(j).append(", l = ").append(l).toString());

        // All three are checked because the structure has no optional member, so the getters never
        // return null for a constructed object.
        PKIXUtils.verifyNotNull(k, j, l);

        this.k = k;
        this.j = j;
        this.l = l;
    }

    public AsnInteger getK()
    {
        return k;
    }

    public AsnInteger getJ()
    {
        return j;
    }

    public AsnInteger getL()
    {
        return l;
    }

    public static Pentanomial decode(byte[] data) throws PKIXException
    {
        try
        {
            return (Pentanomial)BerUtil.decode(DECODER, data);
        }
        catch (DecodingException e)
        {
            throw new PKIXException(2, e);
        }
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException
    {
        ASN1Sequence enc = new ASN1Sequence();

        enc.add(k);
        enc.add(j);
        enc.add(l);

        // A null tag means TAG, so encode(null, out) and encode(TAG, out) write the same bytes.
        enc.encode(tag != null ? tag : TAG, out);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Pentanomial [k=");
        sb.append(k);
        sb.append(", j=");
        sb.append(j);
        sb.append(", l=");
        sb.append(l);
        sb.append("]");
        return sb.toString();
    }
}
