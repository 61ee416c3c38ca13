package com.melrinia.security.pkix.x509;

import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Decoder2;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Asn1Assert;
import com.melrinia.util.BerUtil;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;

/**
 * The AttCertIssuer type identifies the issuer of an attribute
 * certificate. The AttCertIssuer type is defined as follows:
 * <code><pre>
 * AttCertIssuer ::= CHOICE {
 *   v1Form GeneralNames,
 *   v2Form [0] V2Form }
 * </pre></code>
 */



public class AttCertIssuer extends TaggedPrimitive {

    /**
     * AttCertIssuer type tag:<br>
     * - V1_FORM.
     * - V2_FORM.
     */
    private final Type  type;
    
    @SuppressWarnings("javadoc")
    public static final Decoder2 TEMPLATE = new AttCertIssuerDecoder();
    
    /**
     * The type and the inner value must agree; the getters cast inner according to type.
     */
    AttCertIssuer(Type i, TaggedEncodable inner) {
        super(AttCertIssuer.class, inner);
        type = i;
    }

    /**
     * Get instance of <code>AttCertIssuer</code> in a V1 form.
     * @param v1Form V1 form representation
     * @return AttCertIssuer instance
     */
    public static AttCertIssuer ofV1Form(GeneralNames v1Form){
        return new AttCertIssuer(Type.V1_FORM, v1Form);
    }

    /**
     * Get instance of <code>AttCertIssuer</code> in a V2 form.
     * @param v2Form V2 form representation
     * @return AttCertIssuer instance
     */
    public static AttCertIssuer ofV2Form(TaggedTriple v2Form){
        return new AttCertIssuer(Type.V2_FORM, v2Form);
    }

    /**
     * Get instance of AttCertIssuer from byte array.
     * @param bytes byte array with this object representation
     * @return AttCertIssuer instance
     * @throws PKIXException if an error occured while parsing of given <code>bytes</code>
     */
    public static AttCertIssuer decode(final byte[] bytes)
            throws PKIXException {
        try {
            return (AttCertIssuer) BerUtil.decode(TEMPLATE, bytes);
        } catch (DecodingException e) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }

    /**
     * Get this AttCertIssuer instance type.
     * @return AttCertIssuer type
     */
    public Type getType() {
        return type;
    }

    @Override
    public Asn1Tag getTag() {
        // V1 form keeps the untagged GeneralNames tag, while V2 form is implicitly tagged [0],
        // which matches what typeOf expects on decoding.
        if (type == Type.V1_FORM) {
            return GeneralNames.TAG;
        } else {
            // Only two types exist, so any type reaching here must be V2 form.
            Asn1Assert.assertTrue(type == Type.V2_FORM);
            return Asn1Tag.valueOf(0L);
        }

    }


    /**
     * Get V1 form AttCertIssuer value.
     * @return <code>GeneralNames</code> instance
     */
    public GeneralNames getV1Form() {
        // Returns null for the form not held instead of throwing.
        return (type == Type.V1_FORM) ? (GeneralNames) this.inner : null;
    }

    /**
     * Get V2 form AttCertIssuer value.
     * @return <code>TaggedTriple</code> instance
     */
    public TaggedTriple getV2Form() {
        return (type == Type.V2_FORM) ? (TaggedTriple) this.inner : null;
    }

    /**
     * Checks if this AttCertIssuer is in V1 form.
     * @return <code>true</code> is it is
     */
    public boolean isV1Form(){
        return (type == Type.V1_FORM) ? true : false;
    }

    /**
     * Checks if this AttCertIssuer is in V2 form.
     * @return <code>true</code> is it is
     */
    public boolean isV2Form(){
        return (type == Type.V2_FORM) ? true : false;
    }

    /**
     * Determines the AttCertIssuer type from a decoded tag: tag number 0 means V2 form,
     * any other tag means V1 form.
     * @param tag decoded tag
     * @return AttCertIssuer type
     */
    static Type typeOf(Asn1Tag tag) {
        // Only the tag number is checked, not the class; a universal tag with number 0 would also
        // be read as V2 form.
        if (tag.getNumber() == 0L) {
            return Type.V2_FORM;
        }
        return Type.V1_FORM;
    }

    public enum Type {
        /**
         * Attribute Certificate V1 form
         */
        V1_FORM,
        /**
         * Attribute certificate V2 form
         */
        V2_FORM;

        /**
         * Returns a copy of the enum values.
         *
         * @return a copy of enums' values
         */
        public static Type[] copyValues() {
            // values() already returns a new array on each call; the clone copies it once more.
            return values().clone();
        }
    }
}
