package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TagTypeMap;
import com.melrinia.util.OctetStringValue;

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

    private ASN1Integer prime;
    private ASN1Integer subgroupOrder;
    private ASN1Integer curveA;

    /**
     * Not part of the constructor; set through setDke and written with addOptional.
     */
    private OctetStringValue dke;

    public static final Decoder2 PARSER = new CurveParamsParser();

    /**
     * p, q and a are mandatory; this class handles only the explicit domain sequence, with no
     * named-curve alternative.
     */
    public GostKeyParams(ASN1Integer prime, ASN1Integer subgroupOrder, ASN1Integer curveA) {
        super(GostKeyParams.class);
        debug("p = " + prime + ", q = " + subgroupOrder + ", a = " + curveA);

        Asn1Checks.requireNonNull(prime, subgroupOrder, curveA);
        this.prime = prime;
        this.subgroupOrder = subgroupOrder;
        this.curveA = curveA;
    }

    /**
     * (p) in integers
     * 
     */
    public final ASN1Integer getPrime() {
        return prime;
    }

    /**
     * (q) subgroup order of the elliptic curve group of the points on the curve.
     */
    public final ASN1Integer getSubgroupOrder() {
        return subgroupOrder;
    }

    /**
     * (a) in integers
     */
    public final ASN1Integer getCurveA() {
        return curveA;
    }

    /**
     * 
     * Дополнительные параметры для ключей
     */
    public final void setDke(OctetStringValue dke) {
        debug("dke = " + dke);
        this.dke = dke;
    }

    /**
     * Дополнительные параметры для ключей
     */
    public final OctetStringValue getDke() {
        return dke;
    }

    @Override
    public final void encode(Asn1Tag asn1Tag, OutputStream os) throws IOException {
        final ASN1Sequence seq = new ASN1Sequence();
        // p, q and a go into their own inner SEQUENCE, which the parser reads back as element 0.
        final ASN1Sequence param = new ASN1Sequence();
        param.add(prime);
        param.add(subgroupOrder);
        param.add(curveA);
        seq.add(param);
        seq.addOptional(dke);
        seq.encode(asn1Tag, os);
    }

    @Override
    public String toString() {
        return "DSTU4145Params [p=" + prime + ", q=" + subgroupOrder + ", a=" + curveA + ", dke=" + dke + "]";
    }

    static final class CurveParamsParser extends FormatStreamReader {

        /**
         * The inner builder is added as one template element, so parsing yields a nested
         * ASN1Sequence holding p, q and a.
         */
        public CurveParamsParser() {

            // ecparams
            TagTypeMap ecParam = ASN1Sequence.newBuilder();

            // p
            ecParam.add(ASN1Integer.DECODER);

            // q
            ecParam.add(ASN1Integer.DECODER);

            // a
            ecParam.add(ASN1Integer.DECODER);

            template.add(ecParam);

            // dke
            template.addOptional(OctetStringValue.DECODER);
        }

        @Override
        public final TaggedEncodable decode(Asn1Tag tag, InputStream is) throws DecodingException, IOException {
            final ASN1Sequence seq = parseTyped(tag, is);

            // Order inside the inner sequence is p, q, a, as written by writeTo.
            final ASN1Integer p = (ASN1Integer) ((ASN1Sequence) seq.getElement(0)).getElement(0);
            final ASN1Integer q = (ASN1Integer) ((ASN1Sequence) seq.getElement(0)).getElement(1);
            final ASN1Integer a = (ASN1Integer) ((ASN1Sequence) seq.getElement(0)).getElement(2);

            final OctetStringValue dke = (OctetStringValue) seq.getElement(1);

            final GostKeyParams value = new GostKeyParams(p, q, a);
            // Element 1 is stored as is; writeTo passes it to addOptional.
            value.setDke(dke);

            return value;
        }

    }

}
