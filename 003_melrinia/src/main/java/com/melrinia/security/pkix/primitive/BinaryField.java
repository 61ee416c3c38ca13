/*
 * Holds a degree and a basis choice and writes them as a two-element sequence. It reads them back
 * through the static BinaryFieldDecoder, whose schema lists the same two elements in the same
 * order.
 */
package com.melrinia.security.pkix.primitive;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1ChoiceValue;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class BinaryField extends PrimitiveBase
{
    private AsnInteger degree;
    private Asn1ChoiceValue basis;
    public static final Decoder2 decoder = new BinaryFieldDecoder();

    /**
     * Only degree goes through verifyNotNull; basis is stored as given, both here and in setBasis.
     */
    public BinaryField(AsnInteger degree, Asn1ChoiceValue basis)
    {
        super(BinaryField.class);
        debug(new StringBuilder().append("m = ").append(degree).append(", choi\u0441e = ").append(basis).toString());
        PKIXUtils.verifyNotNull(degree);
        this.degree = degree;
        this.basis = basis;
    }

    public void setBasis(Asn1ChoiceValue basis)
    {
        debug(new StringBuilder().append("choi\u0441e = ").append(basis).toString());
        this.basis = basis;
    }

    public Asn1ChoiceValue getBasis()
    {
        return this.basis;
    }

    public void setDegree(AsnInteger degree)
    {
        debug(new StringBuilder().append("m = ").append(degree).toString());
        PKIXUtils.verifyNotNull(degree);
        this.degree = degree;
    }

    public AsnInteger getDegree()
    {
        return this.degree;
    }

    public static BinaryField decode(byte[] a) throws PKIXException
    {
        try
        {
            // BerUtil.decode runs the shared decoder over the bytes and its result is cast to
            // BinaryField. Any DecodingException is rethrown as a PKIXException with the
            // INCORRECT_DECODING_ASN1 code and the original as cause.
            return (BinaryField)BerUtil.decode(decoder, a);
        }
        catch (DecodingException x)
        {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, x);
        }
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException
    {
        // A fresh sequence is built on every call, and the order degree then basis is what the
        // decoder reads as index 0 and 1. The caller's tag is applied to the sequence itself.
        ASN1Sequence s = new ASN1Sequence();
        s.addValue(degree);
        s.addValue(basis);
        s.encode(tag, out);
    }

    @Override
    public String toString()
    {
        return new StringBuilder().append("BinaryField [m=").append(degree).append(", choi\u0441e=").append(basis).
        append("]").toString();
    }
}
