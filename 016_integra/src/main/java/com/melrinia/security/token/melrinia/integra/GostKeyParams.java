package com.melrinia.security.token.melrinia.integra;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *
 * <pre>
 * DSTU4145Params ::= SEQUENCE {
 * 	ecparams CHOICE { 
 * 		namedCurve NamedCurve,
 * 		ecparams ECDomainSequence}
 * 	dke DKE OPTIONAL }
 *
 * NamedCurve ::= OBJECT IDENTIFIER
 *
 * DKE ::= OCTET STRING
 *
 * ECDomainSequence ::= SEQUENCE {
 * 	p INTEGER,
 * 	q INTEGER,
 * 	a INTEGER }
 * </pre>
 * 
 *
 */
public class GostKeyParams extends FormatCodec {

    private Asn1Integer prime;
    private Asn1Integer subgroupOrder;
    private Asn1Integer curveA;

    /**
     * Not part of the constructor; set through setDke and written with addOptional.
     */
    private DerOctets dke;

    public static final Asn1Codec PARSER = new CurveParamsParser();

    /**
     * p, q and a are mandatory; this class handles only the explicit domain sequence, with no
     * named-curve alternative.
     */
    public GostKeyParams(Asn1Integer prime, Asn1Integer subgroupOrder, Asn1Integer curveA) {
        super(GostKeyParams.class);
        describe("p = " + prime + ", q = " + subgroupOrder + ", a = " + curveA);

        Asn1Checks.requireNonNull(prime, subgroupOrder, curveA);
        this.prime = prime;
        this.subgroupOrder = subgroupOrder;
        this.curveA = curveA;
    }

    /**
     * (p) in integers
     * 
     */
    public final Asn1Integer getPrime() {
        return prime;
    }

    /**
     * (q) subgroup order of the elliptic curve group of the points on the curve.
     */
    public final Asn1Integer getSubgroupOrder() {
        return subgroupOrder;
    }

    /**
     * (a) in integers
     */
    public final Asn1Integer getCurveA() {
        return curveA;
    }

    /**
     * 
     * Дополнительные параметры для ключей
     */
    public final void setDke(DerOctets dke) {
        describe("dke = " + dke);
        this.dke = dke;
    }

    /**
     * Дополнительные параметры для ключей
     */
    public final DerOctets getDke() {
        return dke;
    }

    @Override
    public final void writeTo(Asn1Tag asn1Tag, OutputStream os) throws IOException {
        final Asn1Encoder seq = new Asn1Encoder();
        // p, q and a go into their own inner SEQUENCE, which the parser reads back as element 0.
        final Asn1Encoder param = new Asn1Encoder();
        param.add(prime);
        param.add(subgroupOrder);
        param.add(curveA);
        seq.add(param);
        seq.addOptional(dke);
        seq.writeTo(asn1Tag, os);
    }

    @Override
    public String toString() {
        return "DSTU4145Params [p=" + prime + ", q=" + subgroupOrder + ", a=" + curveA + ", dke=" + dke + "]";
    }

    static final class CurveParamsParser extends FormatStreamReader {

        /**
         * The inner builder is added as one template element, so parsing yields a nested
         * Asn1Encoder holding p, q and a.
         */
        public CurveParamsParser() {

            // ecparams
            Asn1Encoder.SequenceBuilder ecParam = Asn1Encoder.builder();

            // p
            ecParam.add(Asn1Integer.DECODER);

            // q
            ecParam.add(Asn1Integer.DECODER);

            // a
            ecParam.add(Asn1Integer.DECODER);

            template.add(ecParam);

            // dke
            template.addOptional(DerOctets.PARSER);
        }

        @Override
        public final Asn1Value parse(Asn1Tag tag, InputStream is) throws Asn1Exception, IOException {
            final Asn1Encoder seq = parseTyped(tag, is);

            // Order inside the inner sequence is p, q, a, as written by writeTo.
            final Asn1Integer p = (Asn1Integer) ((Asn1Encoder) seq.getElement(0)).getElement(0);
            final Asn1Integer q = (Asn1Integer) ((Asn1Encoder) seq.getElement(0)).getElement(1);
            final Asn1Integer a = (Asn1Integer) ((Asn1Encoder) seq.getElement(0)).getElement(2);

            final DerOctets dke = (DerOctets) seq.getElement(1);

            final GostKeyParams value = new GostKeyParams(p, q, a);
            // Element 1 is stored as is; writeTo passes it to addOptional.
            value.setDke(dke);

            return value;
        }

    }

}
