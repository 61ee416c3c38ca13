/*
 * Holds the explicit curve parameters used inside DSTU key parameters: a version, a binary field
 * description, the coefficients a and b, the order n, and an octet string that the code calls
 * cofactor and the schema calls bp. The version defaults to 0 throughout. A null version becomes 0
 * in the constructor, encode leaves it out when it is 0, and the parser supplies an explicit 0
 * when the tagged element is missing, so a version-0 value round-trips with no version field
 * written. Decoding reads elements by position, so the template order in ECBinaryParser and the
 * order in encode must stay in step.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.OctetStringValue;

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
     * Never null after construction, because a null argument becomes 0.
     */
    private final ASN1Integer version;
    private final CurveParams field;
    private final ASN1Integer curveA;
    private final OctetStringValue curveB;
    private final ASN1Integer order; // q (n)
    private final OctetStringValue cofactor; // bp

    public static final Decoder2 PARSER = new ECBinaryParser();

    public DstuParamsSequence(CurveParams field, ASN1Integer curveA, OctetStringValue curveB, ASN1Integer order, OctetStringValue cofactor) {
        // Delegates with a null version, which the main constructor turns into 0.
        this(null, field, curveA, curveB, order, cofactor);
    }

    public DstuParamsSequence(ASN1Integer version, CurveParams field, ASN1Integer curveA, OctetStringValue curveB, ASN1Integer order,
            OctetStringValue cofactor) {
        super(DstuParamsSequence.class);

        debug("version = " + version + ", f = " + field + ", a = " + curveA + ", b = " + curveB + ", n = " + order
                + ", bp = " + cofactor);

        // Every field except version is required; a null among them throws NullPointerException
        // before any field is set.
        Asn1Checks.requireNonNull(field, curveA, curveB, order, cofactor);
        this.version = version == null ? new ASN1Integer(0L) : version;
        this.field = field;
        this.curveA = curveA;
        this.curveB = curveB;
        this.order = order;
        this.cofactor = cofactor;
    }

    public final CurveParams getField() {
        return field;
    }

    public final ASN1Integer getCurveA() {
        return curveA;
    }

    public final OctetStringValue getCurveB() {
        return curveB;
    }

    /**
     * n (порядок)
     */
    public final ASN1Integer getOrder() {
        return order;
    }

    public final OctetStringValue getCofactor() {
        return cofactor;
    }

    @Override
    public final void encode(Asn1Tag implicitTag, OutputStream os) throws IOException {
        final ASN1Sequence seq = new ASN1Sequence();

        // Under DER a field equal to its DEFAULT is left out, so version 0 is skipped here, while
        // version 1 would be written inside an explicit [0] tag.
        if (version != null && version.intValue() != 0) {
            // The explicit context tag 0 wraps the integer, which matches the ASN1Explicit decoder
            // the parser uses for the first element.
            seq.add(new ASN1Explicit(Asn1Tag.valueOf(0L), version));
        }

        // The remaining fields follow in the schema order f, a, b, n, bp, the same order the
        // parser reads back by index.
        seq.add(field);
        seq.add(curveA);
        seq.add(curveB);
        seq.add(order);
        seq.add(cofactor);

        seq.encode(implicitTag, os);
    }

    @Override
    public String toString() {
        return "ECBinary [" + "version=" + version + ", f=" + field + ", a=" + curveA + ", b=" + curveB + ", n=" + order
                + ", bp=" + cofactor + "]";
    }

    static final class ECBinaryParser extends FormatStreamReader {

        /**
         * Template order is version, f, a, b, n, bp. A missing [0] version is filled with an
         * explicit 0, so element 0 is always an ASN1Explicit.
         */
        public ECBinaryParser() {
            // version
            template.add(ASN1Explicit.createDecoder(Asn1Tag.valueOf(0L), ASN1Integer.DECODER), new ASN1Explicit(
                    Asn1Tag.valueOf(0L), new ASN1Integer(0L)));

            // The field description is parsed by CurveParams and arrives at index 1.
            template.add(CurveParams.PARSER);

            // a
            template.add(ASN1Integer.DECODER);

            // b
            template.add(OctetStringValue.DECODER);

            // n
            template.add(ASN1Integer.DECODER);

            // bp
            template.add(OctetStringValue.DECODER);
        }

        @Override
        public final TaggedEncodable decode(Asn1Tag tag, InputStream is) throws DecodingException, IOException {
            final ASN1Sequence seq = parseTyped(tag, is);
            // The version is unwrapped from its explicit tag; when it was absent, this yields the
            // integer 0 from the template default.
            final ASN1Integer version = (ASN1Integer) ((ASN1Explicit) seq.getElement(0)).getContent();
            final CurveParams field = (CurveParams) seq.getElement(1);
            final ASN1Integer a = (ASN1Integer) seq.getElement(2);
            final OctetStringValue b = (OctetStringValue) seq.getElement(3);
            final ASN1Integer n = (ASN1Integer) seq.getElement(4);
            // Index 5 is the bp octet string, which is passed as the cofactor argument.
            final OctetStringValue dke = (OctetStringValue) seq.getElement(5);

            final TaggedEncodable value = new DstuParamsSequence(version, field, a, b, n, dke);

            return value;
        }

    }

}
