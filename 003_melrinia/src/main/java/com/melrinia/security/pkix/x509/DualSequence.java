/*
 * Holds two DateValue values, encodes them as a two-element ASN.1 SEQUENCE and decodes them back
 * through TEMPLATE. The constructor passes both values to PKIXUtils.verifyNotNull, and the setters
 * replace either value afterwards. getInstance runs BerUtil with TEMPLATE and turns a
 * DecodingException into a PKIXException, so callers handle a single exception type.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DateValue;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;

import java.io.IOException;
import java.io.OutputStream;

public class DualSequence extends PrimitiveBase {
    private DateValue first;
    private DateValue second;

    /**
     * Both dates are checked through PKIXUtils.verifyNotNull before any field is set.
     */
    public DualSequence(DateValue first, DateValue second) {
        super(DualSequence.class);
        PKIXUtils.verifyNotNull(first, second);
        this.first = first;
        this.second = second;
    }

    public DateValue getFirst() {
        return first;
    }

    public void setFirst(DateValue first) {
        this.first = first;
    }

    public DateValue getSecond() {
        return second;
    }

    public void setSecond(DateValue second) {
        this.second = second;
    }

    /**
     * Shared decoder for this type, used by getInstance and by enclosing decoders as a schema
     * entry.
     */
    public static final Decoder2 TEMPLATE = new NamePairTemplate();

    /**
     * Decodes the bytes into an instance of this class.
     * 
     * @param bytes the bytes to decode
     * @return the decoded instance
     * @throws PKIXException if decoding fails
     */
    public static DualSequence getInstance(byte[] bytes) throws PKIXException {
        try {
            // The cast assumes TEMPLATE produces a DualSequence for the given bytes.
            return (DualSequence) BerUtil.decode(TEMPLATE, bytes);
        }
        catch (DecodingException e) {
            // The DecodingException is kept as the cause, so the underlying parse error stays
            // available to the caller.
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException {
        // The first date is added before the second, and this order is the wire order. Swapping
        // the two adds would swap the values on decode.
        ASN1Sequence sequence = new ASN1Sequence();
        sequence.add(first);
        sequence.add(second);
        sequence.encode(tag, out);
    }
}
