package com.melrinia.ui;

import java.io.IOException;
import java.io.OutputStream;

import sun.security.pkcs.PKCS9Attribute;
import sun.security.util.DerEncoder;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

/**
 * <p>Encapsulates an attribute OID/value pair as an ASN.1 unit.</p>
 *
 */
public class TaggedValue implements DerEncoder {

    /**
     * Both fields stay null only if null is passed to a constructor.
     */
    protected ObjectIdentifier oid = null;
    protected Object value = null;

    /**
     * Tagged value as a DER unit.
     *
     * @param srcVal ASN.1 value
     * @throws IOException if decoding fails
     */
    public TaggedValue(DerValue srcVal) throws IOException {
        PKCS9Attribute dec = new PKCS9Attribute(srcVal);
        this.oid = dec.getOID();
        this.value = dec.getValue();
    }

    /**
     * Creates a tagged value for the given attribute.
     *
     * @param closure Attribute
     * @param o       Value
     */
    public TaggedValue(ObjectIdentifier closure, Object o) {
        oid = closure;
        value = o;
    }

    /**
     * Creates a tagged value from a codec unit.
     *
     * @param src Source codec unit
     */
    public TaggedValue(PKCS9Attribute src) {
        this.oid = src.getOID();
        this.value = src.getValue();
    }

    /**
     * Delegates serialization to an ASN.1
     * encoder.
     *
     * @param out Encoder stream
     * @throws IOException if encoding fails
     */
    public void derEncode(OutputStream out) throws IOException {
        // Encoding goes through a new codec built from the current oid and value.
        PKCS9Attribute enc = new PKCS9Attribute(oid, value);
        enc.derEncode(out);
    }

    /**
     * gets the attribute.
     *
     * @return Attribute
     */
    public ObjectIdentifier getOid() {
        return oid;
    }

    /**
     * gets the value.
     *
     * @return Attribute value
     */
    public Object getValue() {
        return value;
    }

    /**
     * The string representation of this value.
     *
     * @return Textual display of attribute value
     */
    @Override
    public String toString() {
        // Throws NullPointerException when value is null.
        return value.toString();
    }
}
