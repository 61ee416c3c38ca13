/*
 * Holds one of three alternatives (issuer and serial number, subject key identifier, or originator
 * public key) as the inherited wrapped value, plus a Type marker naming which one it is. The
 * static factories pair each marker with its value, and fromBytes builds an instance through
 * DECODER and BerUtil.decode. After that the marker alone drives everything. Each typed getter
 * casts wrapped only when the marker matches, getTag reports the tag for that alternative, and
 * typeForTag maps a tag number back to a marker.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive2;
import com.melrinia.util.Asn1Assert;

public class OriginatorIdentifierOrKey extends TaggedPrimitive2 {

    /**
     * fromBytes passes this decoder to BerUtil.decode and casts the result to
     * OriginatorIdentifierOrKey, so whatever it builds must be an instance of this class or the
     * cast throws ClassCastException.
     */
    public static final Decoder2 DECODER = new OriginatorIdentifierOrKeyDecoder();

    public static OriginatorIdentifierOrKey ofIssuerAndSerialNumber(IssuerAndSerialNumber issuerAndSerialNumber) {
        return new OriginatorIdentifierOrKey(OriginatorIdentifierOrKey.Type.ISSUER_AND_SERIAL_NUMBER, issuerAndSerialNumber);
    }

    public static OriginatorIdentifierOrKey ofSubjectKeyIdentifier(OctetStringValue subjectKeyIdentifier) {
        return new OriginatorIdentifierOrKey(OriginatorIdentifierOrKey.Type.SUBJECT_KEY_IDENTIFIER, subjectKeyIdentifier);
    }

    public static OriginatorIdentifierOrKey ofOriginatorPublicKey(PublicKeyInfo publicKeyInfo) {
        return new OriginatorIdentifierOrKey(OriginatorIdentifierOrKey.Type.ORIGINATOR_PUBLIC_KEY, publicKeyInfo);
    }

    /**
     * Any DecodingException from decoding is rethrown as PKIXException with code 2, so callers see one
     * checked exception type.
     */
    public static OriginatorIdentifierOrKey fromBytes(byte[] binaryValue) throws PKIXException {
        try {
            return (OriginatorIdentifierOrKey) BerUtil.decode(DECODER, binaryValue);
        } catch (DecodingException e) {
            throw new PKIXException(2, e);
        }
    }

    /**
     * Fixed at construction; it picks which getter returns the wrapped value, which tag getTag
     * reports and which is-method answers true.
     */
    private final OriginatorIdentifierOrKey.Type type;

    /**
     * Package-private, so outside the package only the factories create instances; each factory
     * pairs type with the matching parameter class, and the getters rely on that pairing when they
     * cast wrapped.
     */
    OriginatorIdentifierOrKey(OriginatorIdentifierOrKey.Type type, TaggedEncodable parameters) {
        super(OriginatorIdentifierOrKey.class, parameters);
        this.type = type;
    }

    /**
     * Returns null rather than throwing when another alternative is held, so callers check
     * isIssuerAndSerialNumber or getType first; the other two getters behave the same way.
     */
    public IssuerAndSerialNumber getIssuerAndSerialNumber() {
        if(type == OriginatorIdentifierOrKey.Type.ISSUER_AND_SERIAL_NUMBER)
            return (IssuerAndSerialNumber) wrapped;
        else
            return null;
    }

    public OctetStringValue getSubjectKeyIdentifier() {
        if(type == OriginatorIdentifierOrKey.Type.SUBJECT_KEY_IDENTIFIER)
            return (OctetStringValue) wrapped;
        else
            return null;
    }

    public PublicKeyInfo getOriginatorPublicKey() {
        if(type == OriginatorIdentifierOrKey.Type.ORIGINATOR_PUBLIC_KEY)
            return (PublicKeyInfo) wrapped;
        else
            return null;
    }

    public OriginatorIdentifierOrKey.Type getType() {
        return type;
    }

    @Override
    public Asn1Tag getTag() {
        // Issuer and serial number keeps its own IssuerAndSerialNumber.TAG, while the other two
        // use the numbers 0 and 1 that typeForTag reads back: ORIGINATOR_PUBLIC_KEY gives 1, and
        // typeForTag with number 1 returns ORIGINATOR_PUBLIC_KEY again.
        switch(type) {
            case ISSUER_AND_SERIAL_NUMBER:
                return IssuerAndSerialNumber.TAG;
            case ORIGINATOR_PUBLIC_KEY:
                return Asn1Tag.valueOf(1L);
            default:
                Asn1Assert.assertTrue(type == OriginatorIdentifierOrKey.Type.SUBJECT_KEY_IDENTIFIER);
                return Asn1Tag.valueOf(0L);
        }
    }

    public boolean isIssuerAndSerialNumber() {
        return type == OriginatorIdentifierOrKey.Type.ISSUER_AND_SERIAL_NUMBER;
    }

    public boolean isSubjectKeyIdentifier() {
        return type == OriginatorIdentifierOrKey.Type.SUBJECT_KEY_IDENTIFIER;
    }

    public boolean isOriginatorPublicKey() {
        return type == OriginatorIdentifierOrKey.Type.ORIGINATOR_PUBLIC_KEY;
    }

    // Maps a decoded tag to the choice alternative; unknown tag numbers fall back to issuer and serial number
    static OriginatorIdentifierOrKey.Type typeForTag(Asn1Tag tag) {
        // The long tag number is narrowed to int before the switch, so only its low 32 bits count;
        // for example 4294967296 (2^32) narrows to 0 and selects SUBJECT_KEY_IDENTIFIER.
        switch((int) tag.getNumber()) {
            case 0:
                return OriginatorIdentifierOrKey.Type.SUBJECT_KEY_IDENTIFIER;
            case 1:
                return OriginatorIdentifierOrKey.Type.ORIGINATOR_PUBLIC_KEY;
            default:
                return OriginatorIdentifierOrKey.Type.ISSUER_AND_SERIAL_NUMBER;
        }
    }

    public enum Type {
        ISSUER_AND_SERIAL_NUMBER,
        SUBJECT_KEY_IDENTIFIER,
        ORIGINATOR_PUBLIC_KEY;

        /**
         * values() already builds a new array and the clone adds a second copy; either way each
         * caller gets its own array to change without affecting anyone else.
         */
        public static Type[] copyValues() {
            return values().clone();
        }
    }
}
