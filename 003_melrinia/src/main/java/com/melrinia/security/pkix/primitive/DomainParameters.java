/*
 * Holds six integers and two octet strings, all final and set once in the constructor. It encodes
 * them as one sequence and reads them back through DomainParametersDecoder, whose schema has the
 * same order. Only derivedKey may be left out.
 */
package com.melrinia.security.pkix.primitive;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.OctetStringValue;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class DomainParameters extends PrimitiveBase
{
    private final AsnInteger prime;
    private final AsnInteger field;
    private final AsnInteger curveA;
    private final AsnInteger curveB;

    private final OctetStringValue generator;

    private final AsnInteger order;
    private final AsnInteger cofactor;

    private final OctetStringValue derivedKey;

    public static final Decoder2 decoder = new DomainParametersDecoder();

    public DomainParameters(
        AsnInteger prime, AsnInteger field, AsnInteger curveA, AsnInteger curveB, OctetStringValue generator,
        AsnInteger order, AsnInteger cofactor, OctetStringValue derivedKey)
    {
        super(DomainParameters.class);
        // The debug text is built before verifyNotNull runs; StringBuilder appends a null argument
        // as the text null rather than failing.
        debug(new StringBuilder().append("q = ").append(prime).append(", fr = ").append(field).
                append(", a = ").append(curveA).append(", b = ").append(curveB).append(", g = ").append(generator).
                append(", n = ").append(order).append(", h = ").append(cofactor).append(", dke = ").append(derivedKey)
        .toString());
        // Every argument except derivedKey is passed here, so derivedKey alone may be null.
        PKIXUtils.verifyNotNull(prime, field, curveA, curveB, generator, order, cofactor);
        this.prime = prime;
        this.field = field;
        this.curveA = curveA;
        this.curveB = curveB;
        this.generator = generator;
        this.order = order;
        this.cofactor = cofactor;
        this.derivedKey = derivedKey;
    }

    public AsnInteger getPrime()
    {
        return this.prime;
    }

    public AsnInteger getField()
    {
        return this.field;
    }

    public AsnInteger getCurveA()
    {
        return this.curveA;
    }

    public AsnInteger getCurveB()
    {
        return this.curveB;
    }

    public OctetStringValue getGenerator()
    {
        return this.generator;
    }

    public AsnInteger getOrder()
    {
        return this.order;
    }

    public AsnInteger getCofactor()
    {
        return this.cofactor;
    }

    public OctetStringValue getDerivedKey()
    {
        return this.derivedKey;
    }

    public static DomainParameters decode(byte[] a) throws PKIXException
    {
        try
        {
            // The decoder result is cast, and a DecodingException becomes a PKIXException with
            // code INCORRECT_DECODING_ASN1 and the original as cause.
            return (DomainParameters)BerUtil.decode(decoder, a);
        }
        catch (DecodingException x)
        {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, x);
        }
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException
    {
        // The order of the addValue calls is the wire order and must match the schema in
        // DomainParametersDecoder. For example, moving generator after order would give the
        // decoder an integer where its fifth entry expects an octet string.
        ASN1Sequence s = new ASN1Sequence();
        s.addValue(prime);
        s.addValue(field);
        s.addValue(curveA);
        s.addValue(curveB);
        s.addValue(generator);
        s.addValue(order);
        s.addValue(cofactor);
        // derivedKey alone goes through addIfPresent, matching the decoder's schema, where only
        // the last element is optional.
        s.addIfPresent(derivedKey);
        s.encode(tag, out);
    }
}
