package com.melrinia.security.pkix.primitive;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Decoder2;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.asn1.Asn1TaggedObject;
import com.melrinia.security.asn1.IntegerValue;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 *
 * <code><pre>
 * SEQUENCE {
 *   version [0] INTEGER OPTIONAL, -- omitted when 0
 *   f  binary field,
 *   a  INTEGER,
 *   b  OCTET STRING,
 *   n  INTEGER,
 *   bp OCTET STRING
 * }
 * 
 * </pre></code>
 */
public class ECBinaryParameters extends TaggedPrimitive
{
    /**
     * Never null after construction. A value of 0 means the version field is absent from the
     * encoding.
     */
    private final IntegerValue version;

    private final BinaryField field;

    private final IntegerValue coefficientA;

    private final Asn1OctetString coefficientB;

    private final IntegerValue order;

    private final Asn1OctetString basePoint;

    public static final ASN1Decoder DECODER = new ExtendedParamsDecoder();

    public ECBinaryParameters(BinaryField field, IntegerValue coefficientA,
        Asn1OctetString coefficientB, IntegerValue order,
        Asn1OctetString basePoint)
    {
        // Leaves the version out, which the main constructor turns into 0.
        this(null, field, coefficientA, coefficientB, order, basePoint);
    }

    public ECBinaryParameters(IntegerValue version, BinaryField field,
        IntegerValue coefficientA, Asn1OctetString coefficientB,
        IntegerValue order, Asn1OctetString basePoint)
    {
        super(ECBinaryParameters.class);

        // This is logged before the null check, so null arguments still show up in the debug
        // output before the exception.
        debug("version = " + version + ", f = " + field + ", a = "
            + coefficientA + ", b = " + coefficientB + ", n = " + order
            + ", bp = " + basePoint);

        // The version is not checked because a null version falls back to 0 below.
        PKIXUtils.verifyNotNull(field, coefficientA, coefficientB, order,
            basePoint);

        // Defaulting to 0 keeps getVersion non-null and makes encode skip the [0] field.
        this.version = (version == null) ? new IntegerValue(0L) : version;
        this.field = field;
        this.coefficientA = coefficientA;
        this.coefficientB = coefficientB;
        this.order = order;
        this.basePoint = basePoint;
    }

    public IntegerValue getVersion()
    {
        return version;
    }

    public BinaryField getField()
    {
        return field;
    }

    public IntegerValue getCoefficientA()
    {
        return coefficientA;
    }

    public Asn1OctetString getCoefficientB()
    {
        return coefficientB;
    }

    public IntegerValue getOrder()
    {
        return order;
    }

    public Asn1OctetString getBasePoint()
    {
        return basePoint;
    }

    @Override
    public void encode(ASN1Tag tag, OutputStream out) throws IOException
    {
        ASN1Encoder encoder = new ASN1Encoder();

        // Per the schema, version 0 is omitted; any other value is written under context tag [0].
        if ((version != null) && version.intValue() != 0)
        {
            encoder.add(
                new Asn1TaggedObject(ASN1Tag.contextSpecific(0L), version));
        }

        // The fields must be added in schema order (f, a, b, n, bp), because the decoder reads
        // them back by position.
        encoder.add(field);
        encoder.add(coefficientA);
        encoder.add(coefficientB);
        encoder.add(order);
        encoder.add(basePoint);

        encoder.encode(tag, out);
    }

    /**
     * Only ASN1Exception is wrapped, as PKIXException code 2; other runtime failures pass through
     * unchanged.
     */
    public static ECBinaryParameters decode(byte[] data) throws PKIXException
    {
        try
        {
            return (ECBinaryParameters)ASN1Decoder2.decode(DECODER,
                data);
        }
        catch (ASN1Exception e)
        {
            throw new PKIXException(2, e);
        }
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("ECBinary [version=");
        sb.append(version);
        sb.append(", f=");
        sb.append(field);
        sb.append(", a=");
        sb.append(coefficientA);
        sb.append(", b=");
        sb.append(coefficientB);
        sb.append(", n=");
        sb.append(order);
        sb.append(", bp=");
        sb.append(basePoint);
        sb.append("]");
        return sb.toString();
    }
}
