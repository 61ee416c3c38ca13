/*
 * Holds binary-field curve parameters: a version, the field, coefficient a, coefficient b as an
 * octet string, the order n and the base point as an octet string. They are encoded in that order
 * as the SEQUENCE shown in the class comment. Both constructors end in the six-argument one, which
 * requires every value except the version and replaces a missing version with 0. encode writes the
 * version only when it is non-zero, and decode reads the structure back through
 * ExtendedParamsDecoder and BerUtil.
 */
package com.melrinia.security.pkix.primitive;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.TaggedObject2;
import com.melrinia.util.AsnInteger;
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
public class ECBinaryParameters extends PrimitiveBase
{
    /**
     * Never null after construction; it holds 0 when no version was given.
     */
    private final AsnInteger version;

    private final BinaryField field;

    private final AsnInteger coefficientA;

    private final OctetStringValue coefficientB;

    private final AsnInteger order;

    private final OctetStringValue basePoint;

    public static final Decoder2 DECODER = new ExtendedParamsDecoder();

    public ECBinaryParameters(BinaryField field, AsnInteger coefficientA,
        OctetStringValue coefficientB, AsnInteger order,
        OctetStringValue basePoint)
    {
        // Passing null makes the delegate store version 0, which encode then leaves out.
        this(null, field, coefficientA, coefficientB, order, basePoint);
    }

    public ECBinaryParameters(AsnInteger version, BinaryField field,
        AsnInteger coefficientA, OctetStringValue coefficientB,
        AsnInteger order, OctetStringValue basePoint)
    {
        super(ECBinaryParameters.class);

        debug("version = " + version + ", f = " + field + ", a = "
            + coefficientA + ", b = " + coefficientB + ", n = " + order
            + ", bp = " + basePoint);

        // The version is left out of the check because null stands for the default 0.
        PKIXUtils.verifyNotNull(field, coefficientA, coefficientB, order,
            basePoint);

        // Substituting 0 means getVersion and encode never see null; for example, new
        // ECBinaryParameters(f, a, b, n, bp).getVersion() gives 0.
        this.version = (version == null) ? new AsnInteger(0L) : version;
        this.field = field;
        this.coefficientA = coefficientA;
        this.coefficientB = coefficientB;
        this.order = order;
        this.basePoint = basePoint;
    }

    public AsnInteger getVersion()
    {
        return version;
    }

    public BinaryField getField()
    {
        return field;
    }

    public AsnInteger getCoefficientA()
    {
        return coefficientA;
    }

    public OctetStringValue getCoefficientB()
    {
        return coefficientB;
    }

    public AsnInteger getOrder()
    {
        return order;
    }

    public OctetStringValue getBasePoint()
    {
        return basePoint;
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException
    {
        ASN1Sequence encoder = new ASN1Sequence();

        // A version of 0 is omitted, as the OPTIONAL field in the class comment describes. Version
        // 1 is written first, wrapped in a TaggedObject2 with Asn1Tag.valueOf(0L), while version 0
        // gives a five-element sequence. For objects built by the constructors, the null test is
        // always true.
        if ((version != null) && version.intValue() != 0)
        {
            encoder.add(
                new TaggedObject2(Asn1Tag.valueOf(0L), version));
        }

        // These five fields are always written, in the order of the class comment.
        encoder.add(field);
        encoder.add(coefficientA);
        encoder.add(coefficientB);
        encoder.add(order);
        encoder.add(basePoint);

        encoder.encode(tag, out);
    }

    /**
     * Only DecodingException is wrapped, as PKIXException code 2; other runtime failures pass through
     * unchanged.
     */
    public static ECBinaryParameters decode(byte[] data) throws PKIXException
    {
        try
        {
            return (ECBinaryParameters)BerUtil.decode(DECODER,
                data);
        }
        catch (DecodingException e)
        {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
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
