/*
 * Holds the p, q and a integers plus an optional DKE octet string, and writes them as an outer
 * SEQUENCE whose first element is an inner SEQUENCE of p, q and a in that order, followed by the
 * DKE when it is set. The constructor requires the three integers, while the DKE starts unset and
 * is supplied later through its setter. Reading goes the other way through decode, which hands the
 * bytes to the shared DECODER and casts its result to this class.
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

/**
 * Encoded as <code>SEQUENCE { SEQUENCE { p, q, a }, dke OCTET STRING OPTIONAL }</code>.
 */
public class DSTU4145Params2 extends PrimitiveBase {
    private AsnInteger prime;         // p
    private AsnInteger subgroupOrder; // q
    private AsnInteger curveA;        // a
    /**
     * Stays null unless setKeyEncParams is called; encode passes it to addOptional, the path used
     * for an element that may be absent.
     */
    private OctetStringValue keyEncParams; // DKE

    public DSTU4145Params2(AsnInteger prime, AsnInteger subgroupOrder, AsnInteger curveA) {
        super(DSTU4145Params2.class);
        debug("p = " + prime + ", q = " + subgroupOrder + ", a = " + curveA);

        PKIXUtils.verifyNotNull(prime, subgroupOrder, curveA);

        this.prime = prime;
        this.subgroupOrder = subgroupOrder;
        this.curveA = curveA;
    }

    public AsnInteger getPrime() {
        return this.prime;
    }

    public void setPrime(AsnInteger prime) {
        debug("p = " + prime);
        this.prime = prime;
    }

    public AsnInteger getSubgroupOrder() {
        return this.subgroupOrder;
    }

    public void setSubgroupOrder(AsnInteger subgroupOrder) {
        debug("q = " + subgroupOrder);
        this.subgroupOrder = subgroupOrder;
    }

    public AsnInteger getCurveA() {
        return this.curveA;
    }

    public void setCurveA(AsnInteger curveA) {
        debug("a = " + curveA);
        this.curveA = curveA;
    }

    public void setKeyEncParams(OctetStringValue keyEncParams) {
        debug("dke = " + keyEncParams);
        this.keyEncParams = keyEncParams;
    }

    public OctetStringValue getKeyEncParams() {
        return this.keyEncParams;
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException {
        ASN1Sequence elements = new ASN1Sequence();
        {
            // The inner sequence groups p, q and a so they encode as one nested element, and the
            // add order here fixes their order in the output.
            ASN1Sequence nestedPqaSequence = new ASN1Sequence();
            nestedPqaSequence.add(this.prime);
            nestedPqaSequence.add(this.subgroupOrder);
            nestedPqaSequence.add(this.curveA);

            elements.add(nestedPqaSequence);
        }

        // Placed after the inner sequence, matching the schema where dke follows { p, q, a }.
        elements.addOptional(this.keyEncParams);

        elements.encode(tag, out);
    }

    public static DSTU4145Params2 decode(byte[] encoded) throws PKIXException {
        try {
            return (DSTU4145Params2) BerUtil.decode(DECODER, encoded);
        } catch (DecodingException e) {
            // Decoding failures surface as PKIXException with the ASN.1 decoding code, and the
            // original cause is kept.
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }

    @Override
    public String toString() {
        return "DSTU4145Params [p=" + this.prime + ", q=" + this.subgroupOrder + ", a=" + this.curveA +
                ", dke=" + this.keyEncParams + "]";
    }

    public static final Decoder2 DECODER = new NestedTripleDecoder();
}
