package com.melrinia.security.pkix.primitive;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Asn1Value;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.TaggedValueSet;
import com.melrinia.security.pkix.exception.PKIXException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The Attribute contains information about the entity (an identity, a serial
 * number, etc.) that is not part of the certificate. <tt>Attribute</tt> may
 * contains set of values. Values interpretation depends on it's type.
 *
 */
public class Attribute extends PrimitiveBase {
    
    /**
     * Neither field is null-checked in the constructors.
     */
    private final PolicyOid type;
    private final TaggedValueSet values;
    
    /**
     * Creates a new instance of {@link Attribute}.
     * @param type  the type of this attribute.
     * @param values  the values of this attribute.
     */
    public Attribute(PolicyOid type, TaggedValueSet values) {
        super(Attribute.class);
        debug("type = " + type + ", values = " + values);
        this.type = type;
        this.values = values;
    }

    /**
     * Creates a new instance of {@link Attribute}.
     * @param type  the type of this attribute.
     * @param singleValue a single value for this attribute.
     * @throws PKIXException if the error during decoding value occurs.
     */
    public Attribute(PolicyOid type, TaggedEncodable singleValue) throws PKIXException {
        super(Attribute.class);
        debug("type = " + type + ", value = " + singleValue);
        this.type = type;
        // The single value is wrapped in a new set, so the set always holds exactly one element.
        this.values = new TaggedValueSet();
        try {
            // The value is stored as its encoded bytes. getValue later needs a decoder to rebuild
            // a typed object from them.
            values.addValue(new Asn1Value(BerUtil.getEncoded(singleValue)));
        } catch (DecodingException e) {
            // Decoding failures are rethrown as PKIXException with code 2, the same code used in
            // getValue.
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }

    /**
     * Gets the type of this attribute.
     * @return the type of this attribute.
     */
    public PolicyOid getType() {
        return type;
    }

    /**
     * Gets the value set of the attribute.
     * @return the values of the attribute.
     */
    public TaggedValueSet getValues() {
        return values;
    }

    /**
     * Gets the first value of the attribute.
     * @param template  the template for decoding the value.
     * @return first the value of the attribute.
     * @throws PKIXException if the value can not be decoded.
     */
    public TaggedEncodable getValue(Decoder2 template) throws PKIXException {
        debug("template = " + template);

        try {
            // Only the element at index 0 is decoded. Any further values in the set are ignored
            // here.
            return ((Asn1Value) values.getValue(0)).decodeWith(template);
        } catch (DecodingException e) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException {
        ASN1Sequence seq = new ASN1Sequence();
        // The type comes first and the value set second. This order must match the decoder.
        seq.add(type);
        seq.add(values);
        seq.encode(tag, out);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Attribute [oid=");
        sb.append(type);
        sb.append(", values=");
        sb.append(values);
        sb.append("]");
        return sb.toString();
    }
    
    /**
     * The attribute decoder.
     */
    public static final Decoder2 TEMPLATE = new AttributeDecoder();
}
