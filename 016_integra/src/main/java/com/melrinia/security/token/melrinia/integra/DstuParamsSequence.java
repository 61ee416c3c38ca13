package com.melrinia.security.token.melrinia.integra;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * <pre>
 * ECPollardParamsSequence ::= SEQUENCE {
 *		version Version DEFAULT v0, 
 *		f ECBinaryField, 
 *		a FieldElements, 
 *		b FieldElements, 
 *		n INTEGER, 
 *		bp FieldElement }
 *
 * Version ::= INTEGER { v0(0) }
 *
 * ECBinaryField ::= SEQUENCE {
 * 		m INTEGER,
 * 		choice CHOICE {
 * 			trinomialParameters INTEGER,
 * 			pentanomialParameters Pentanomial, }
 * }
 *
 * </pre>
 */
public class DstuParamsSequence extends FormatCodec {

    /**
     * Never null after construction: a missing version becomes 0.
     */
    private final Asn1Integer version;
    private final CurveParams field;
    private final Asn1Integer curveA;
    /**
     * b and bp are kept as raw octet strings, while a and n are integers.
     */
    private final DerOctets curveB;
    private final Asn1Integer order; // q (n)
    private final DerOctets cofactor; // bp

    public static final Asn1Codec PARSER = new ECBinaryParser();

    /**
     * Leaves version out, which gives the default v0.
     */
    public DstuParamsSequence(CurveParams field, Asn1Integer curveA, DerOctets curveB, Asn1Integer order, DerOctets cofactor) {
        this(null, field, curveA, curveB, order, cofactor);
    }

    public DstuParamsSequence(Asn1Integer version, CurveParams field, Asn1Integer curveA, DerOctets curveB, Asn1Integer order,
            DerOctets cofactor) {
        super(DstuParamsSequence.class);

        describe("version = " + version + ", f = " + field + ", a = " + curveA + ", b = " + curveB + ", n = " + order
                + ", bp = " + cofactor);

        // version is left out of the check because null stands for the default.
        Asn1Checks.requireNonNull(field, curveA, curveB, order, cofactor);
        this.version = version == null ? new Asn1Integer(0L) : version;
        this.field = field;
        this.curveA = curveA;
        this.curveB = curveB;
        this.order = order;
        this.cofactor = cofactor;
    }

    public final CurveParams getField() {
        return field;
    }

    public final Asn1Integer getCurveA() {
        return curveA;
    }

    public final DerOctets getCurveB() {
        return curveB;
    }

    /**
     * n (порядок)
     */
    public final Asn1Integer getOrder() {
        return order;
    }

    public final DerOctets getCofactor() {
        return cofactor;
    }

    @Override
    public final void writeTo(Asn1Tag implicitTag, OutputStream os) throws IOException {
        final Asn1Encoder seq = new Asn1Encoder();

        // Version 0 is the DEFAULT, so it is omitted; any other value is written as [0] EXPLICIT
        // ahead of the field.
        if (version != null && version.intValue() != 0) {
            seq.add(new Asn1Explicit(Asn1Tag.create(0L), version));
        }

        // Field order must match the parser template: f, a, b, n, bp.
        seq.add(field);
        seq.add(curveA);
        seq.add(curveB);
        seq.add(order);
        seq.add(cofactor);

        seq.writeTo(implicitTag, os);
    }

    @Override
    public String toString() {
        return "ECBinary [" + "version=" + version + ", f=" + field + ", a=" + curveA + ", b=" + curveB + ", n=" + order
                + ", bp=" + cofactor + "]";
    }

    static final class ECBinaryParser extends FormatStreamReader {

        /**
         * Template order is version, f, a, b, n, bp. A missing [0] version is filled with an
         * explicit 0, so element 0 is always an Asn1Explicit.
         */
        public ECBinaryParser() {
            // version
            template.addDefault(Asn1Explicit.createDecoder(Asn1Tag.create(0L), Asn1Integer.DECODER), new Asn1Explicit(
                    Asn1Tag.create(0L), new Asn1Integer(0L)));

            template.add(CurveParams.PARSER);

            // a
            template.add(Asn1Integer.DECODER);

            // b
            template.add(DerOctets.PARSER);

            // n
            template.add(Asn1Integer.DECODER);

            // bp
            template.add(DerOctets.PARSER);
        }

        @Override
        public final Asn1Value parse(Asn1Tag tag, InputStream is) throws Asn1Exception, IOException {
            final Asn1Encoder seq = parseTyped(tag, is);
            // Unwraps the [0] tag; the template default keeps element 0 present even when the
            // encoding omits it.
            final Asn1Integer version = (Asn1Integer) ((Asn1Explicit) seq.getElement(0)).getContent();
            final CurveParams field = (CurveParams) seq.getElement(1);
            final Asn1Integer a = (Asn1Integer) seq.getElement(2);
            final DerOctets b = (DerOctets) seq.getElement(3);
            final Asn1Integer n = (Asn1Integer) seq.getElement(4);
            // The sixth element is bp and is passed as the cofactor.
            final DerOctets dke = (DerOctets) seq.getElement(5);

            final Asn1Value value = new DstuParamsSequence(version, field, a, b, n, dke);

            return value;
        }

    }

}
