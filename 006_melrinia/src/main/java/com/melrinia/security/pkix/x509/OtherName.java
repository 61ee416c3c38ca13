package com.melrinia.security.pkix.x509;

import com.melrinia.util.Decoder2;
import com.melrinia.security.asn1.ASN1Encodable;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>
 * The other name field includes the following:
 * <ul>
 * <li>type-id: an object identifier that indicates the type of name and the
 * immediately following value</li>
 * <li>value: the value of the name</li>
 * </ul>
 * The structure of the value is defined in the name form definition that
 * supports the new type.
 * </p>
 * <p>
 * The inclusion of the type-id in each instance of the name protects against
 * attempts to create multiple name forms that use the same object identifier.
 * </p>
 * 
 * <pre>
 * OtherName ::= SEQUENCE {
 *        type-id    OBJECT IDENTIFIER,
 *        value      [0] EXPLICIT ANY DEFINED BY type-id }
 * </pre>
 */
public class OtherName extends TaggedPrimitive {

    /**
     * Object identifier naming the form of value; written first when encoded.
     */
    private final PolicyOid typeId;

    private final ASN1Encodable value;

    public static final Decoder2 TEMPLATE = new OtherNameDecoder();

    /**
     * Neither argument is checked for null.
     */
    public OtherName(PolicyOid typeId, ASN1Encodable value) {
        super(OtherName.class);
        debug("typeID = " + typeId + ", value = " + value);
        this.typeId = typeId;
        this.value = value;
    }

    /**
     * The string is handed to the PolicyOid constructor, so any format rule comes from
     * that class.
     */
    public OtherName(String typeId, ASN1Encodable value) {
        super(OtherName.class);
        debug("typeID = " + typeId + ", value = " + value);
        this.typeId = new PolicyOid(typeId);
        this.value = value;
    }

    /**
     * @return the typeId
     */
    public PolicyOid getTypeId() {
        return typeId;
    }

    /**
     * @return the value
     */
    public ASN1Encodable getValue() {
        return value;
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException {

        // Order is fixed by the schema: the type-id first, then the value under explicit context
        // tag 0.
        final ASN1Sequence encoder = new ASN1Sequence();
        encoder.add(typeId);
        encoder.addTagged(Asn1Tag.valueOf(0), value);
        encoder.encode(tag, out);
    }

    @Override
    public String toString() {
        return "OtherName [typeId=" + typeId + ", value=" + value + "]";
    }

}
