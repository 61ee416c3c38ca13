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
    private final IntegerValue k;

    private final IntegerValue j;

    private final IntegerValue l;

    public static final ASN1Decoder DECODER = new ThreePartParamsDecoder();

    /**
     * All three values are required and are checked for null after logging.
     */
    public Pentanomial(IntegerValue k, IntegerValue j, IntegerValue l)
    {
        super(Pentanomial.class);
        
        debug(new StringBuilder().append("k = ").append(k).append(", j = ")
            .append(j).append(", l = ").append(l).toString());

        PKIXUtils.verifyNotNull(k, j, l);

        this.k = k;
        this.j = j;
        this.l = l;
    }

    public IntegerValue getK()
    {
        return k;
    }

    public IntegerValue getJ()
    {
        return j;
    }

    public IntegerValue getL()
    {
        return l;
    }

    /**
     * Decoding errors surface as PKIXException code 2.
     */
    public static Pentanomial decode(byte[] data) throws PKIXException
    {
        try
        {
            return (Pentanomial)ASN1Decoder2.decode(DECODER, data);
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

        // Written in schema order k, j, l, since the decoder reads them back by position.
        enc.add(k);
        enc.add(j);
        enc.add(l);

        enc.encode(TAG, out);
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
