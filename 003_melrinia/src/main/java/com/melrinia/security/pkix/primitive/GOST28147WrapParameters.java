package com.melrinia.security.pkix.primitive;

import com.melrinia.util.ASN1Null;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.exception.PKIXException;

/**
 * NULL or {@link VectorParams} parameters for GOST 28147 Wrap Algorithm.
 *
 */

public class GOST28147WrapParameters extends TaggedPrimitive {

    /**
     * The type decides which getters return inner and which tag is reported.
     */
    private final Type type;
    
    /**
     * This constructor is package-private, so outside callers go through ofNull, ofParameters or
     * getInstance, which keeps the type and the value consistent.
     */
    GOST28147WrapParameters(Type type, TaggedEncodable value) {
        super(GOST28147WrapParameters.class, value);
        debug("type = " + type + ", value = " + value);
        this.type = type;
    }

    /**
     * Gets the NULL instance of {@link GOST28147WrapParameters}
     * @return the NULL instance of {@link GOST28147WrapParameters}
     */
    public static GOST28147WrapParameters ofNull() {
        return new GOST28147WrapParameters(Type.NULL, new ASN1Null());
    }

    /**
     * Gets the vector instance of {@link GOST28147WrapParameters}
     * @param params the GOST 28147 wrapping parameters.
     * @return the instance of {@link GOST28147WrapParameters} holding the
     * given parameters.
     */
    public static GOST28147WrapParameters ofParameters(VectorParams params) {
        return new GOST28147WrapParameters(Type.GOST28147_PARAMETERS, params);
    }

    /**
     * Gets the instance of {@link GOST28147WrapParameters} from byte array.
     * @param b byte array
     * @return the  instance of {@link GOST28147WrapParameters}
     * @throws PKIXException if any error occurs during parsing.
     */
    public static GOST28147WrapParameters getInstance(byte[] b)
            throws PKIXException {
        try {
            return (GOST28147WrapParameters) BerUtil.decode(TEMPLATE, b);
        } catch (DecodingException e) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }

    /**
     * Gets the type of parameters.
     * @return the {@link Type} of parameters.
     */
    public Type getType() {
        return type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Asn1Tag getTag() {
        // UNKNOWN falls through and reports the VectorParams tag, the same as
        // GOST28147_PARAMETERS.
        if (type == Type.NULL)
            return ASN1Null.TAG;
        return VectorParams.TAG;
    }

    /**
     * Returns {@link ASN1Null} of parameters.
     * @return the {@link ASN1Null} of parameters. Returns {@code null} if 
     * {@link Type} of parameters is not NULL.
     */
    public ASN1Null getNull() {
        // This check guards the cast, because inner holds an ASN1Null only for the NULL type.
        if (type == Type.NULL)
            return (ASN1Null) inner;
        return null;
    }
    
    /**
     * Returns {@link VectorParams} of parameters.
     * @return the {@link VectorParams} of parameters. Returns {@code null} if 
     * {@link Type} of parameters is not {@code Type#GOST28147_PARAMETERS}.
     */
    public VectorParams getGost28147Parameters() {
        // This check guards the cast, because inner holds a VectorParams only for the
        // GOST28147_PARAMETERS type.
        if (type == Type.GOST28147_PARAMETERS)
            return (VectorParams) inner;
        return null;
    }
    
    /**
     * Whether or not parameters are NULL.
     * @return {@code true} if {@link Type} of the parameters is NULL.
     * {@code false}, otherwise.
     */
    public boolean isNull() {
        if (type == Type.NULL) {
            return true;
        }
        return false;
    }

    /**
     * Whether or not parameters are {@link VectorParams}.
     * @return {@code true} if {@link Type} of the parameters is 
     * {@code Type#GOST28147_PARAMETERS}. {@code false}, otherwise.
     */
    public boolean isGost28147Parameters() {
        if (type == Type.GOST28147_PARAMETERS) {
            return true;
        }
        return false;
    }

    /**
     * Determines the parameters type from the tag of the encoded value.
     * @param tag the tag of the encoded value.
     * @return {@code Type#NULL} for the NULL tag,
     * {@code Type#GOST28147_PARAMETERS} otherwise.
     */
    static Type typeOf(Asn1Tag tag) {
        // Every non-NULL tag maps to GOST28147_PARAMETERS. typeOf never returns UNKNOWN.
        if (tag.equals(ASN1Null.TAG)) {
            return Type.NULL;
        }
        return Type.GOST28147_PARAMETERS;
    }

    /**
     * Parses instances of {@link GOST28147WrapParameters}.
     */
    public static final Decoder2 TEMPLATE = new GOST28147WrapParametersDecoder();

    /**
     * Describes the types of GOST 28147 wrapping parameters.
     *
     */
    public enum Type {
        /**
         * NULL parameters
         */
        NULL,
        /**
         * GOST 28147 Vector parameters
         */
        GOST28147_PARAMETERS,
        /**
         * Unknown type parameters.
         */
        UNKNOWN;

        /**
         * Returns a copy of the values.
         * @return the copy of values.
         */
        public static Type[] copyValues() {
            // The cloned array lets callers modify the result without affecting other callers.
            return values().clone();
        }

    }

}
