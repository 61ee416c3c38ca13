/*
 * Models binary-field elliptic curve parameters: a version, the field polynomial, coefficients a
 * and b, the order n and the base point. Both constructors end in the six-argument one, which
 * requires every field except version and turns a null version into 0. Encoding writes the fields
 * in schema order and leaves version out when it is 0, and decode hands the bytes to the shared
 * DECODER and casts the result.
 */
package com.melrinia.security.pkix.primitive;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.TaggedValue;
import com.melrinia.util.OctetStringValue;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * ASN.1 type ECBinary ::= SEQUENCE {
 *   version      [0] INTEGER DEFAULT 0,
 *   f             BinaryField,
 *   a            INTEGER,
 *   b            OCTET STRING,
 *   n            INTEGER,
 *   bp           OCTET STRING }
 */
public class ECBinary extends PrimitiveBase {
    /**
     * Never null after construction: a null argument is replaced by an INTEGER 0, so getVersion
     * returns a value in every case.
     */
    private final AsnInteger version;
    private final BinaryField polynomial;
    private final AsnInteger curveA;
    private final OctetStringValue curveB;
    private final AsnInteger order;
    private final OctetStringValue basePoint;

    public ECBinary(BinaryField polynomial, AsnInteger curveA, OctetStringValue curveB,
                    AsnInteger order, OctetStringValue basePoint) {
        // Passing null selects the default version 0.
        this(null, polynomial, curveA, curveB, order, basePoint);
    }

    public ECBinary(AsnInteger version, BinaryField polynomial, AsnInteger curveA, OctetStringValue curveB,
                    AsnInteger order, OctetStringValue basePoint) {
        super(ECBinary.class);
        debug("version = " + version + ", f = " + polynomial + ", a = " + curveA + ", b = " + curveB + ", n = "
                + order + ", bp = " + basePoint);

        PKIXUtils.verifyNotNull(polynomial, curveA, curveB, order, basePoint);

        // For example, new ECBinary(null, f, a, b, n, bp) yields version 0, the same result as the
        // five-argument constructor.
        if (version == null) {
            this.version = new AsnInteger(0L);
        } else {
            this.version = version;
        }
        this.polynomial = polynomial;
        this.curveA = curveA;
        this.curveB = curveB;
        this.order = order;
        this.basePoint = basePoint;
    }

    public AsnInteger getVersion() {
        return this.version;
    }

    /**
     * Returns binary field parameters.
     * @return Binary field parameter as a polynomial over GF(2^m).
     */
    public BinaryField getPolynomial() {
        return this.polynomial;
    }

    public AsnInteger getCurveA() {
        return this.curveA;
    }

    public OctetStringValue getCurveB() {
        return this.curveB;
    }

    public AsnInteger getOrder() {
        return this.order;
    }

    public OctetStringValue getBasePoint() {
        return this.basePoint;
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException {
        ASN1Sequence elements = new ASN1Sequence();
        // version is DEFAULT 0 in the schema, so 0 is not written; for example, version 0 emits
        // only the five remaining fields, while version 1 is written first under context tag 0.
        if (this.version != null && this.version.intValue() != 0) {
            TaggedValue tagged = new TaggedValue(Asn1Tag.valueOf(0L),
                                                            this.version);
            elements.add(tagged);
        }
        // The remaining fields follow in the schema order f, a, b, n, bp; changing this order
        // changes the encoding.
        elements.add(this.polynomial);
        elements.add(this.curveA);
        elements.add(this.curveB);
        elements.add(this.order);
        elements.add(this.basePoint);

        elements.encode(tag, out);
    }

    public static ECBinary decode(byte[] encoded) throws PKIXException {
        try {
            return (ECBinary) BerUtil.decode(DECODER, encoded);
        } catch (DecodingException e) {
            // Decoding errors are rethrown as PKIXException with the ASN.1 decoding code and the
            // original cause.
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }

    @Override
    public String toString() {
        return "ECBinary [version=" + this.version + ", f=" + this.polynomial + ", a=" + this.curveA +
                ", b=" + this.curveB + ", n=" + this.order + ", bp=" + this.basePoint + "]";
    }

    public static final Decoder2 DECODER = new Gost34310ParamsParser();
}
