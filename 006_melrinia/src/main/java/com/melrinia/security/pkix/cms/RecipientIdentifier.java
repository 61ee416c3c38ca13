/*
 * Represents a two-way choice between naming a recipient by issuer and serial number or by subject
 * key identifier, storing the chosen value as the inherited wrapped object with a Type marker
 * beside it. Factories and fromBytes create instances. After that the marker decides what the two
 * getters return, which tag getTag reports and what the is-methods answer. The layout mirrors
 * OriginatorIdentifierOrKey without the public key alternative.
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

public class RecipientIdentifier extends TaggedPrimitive2 {
    /**
     * fromBytes casts whatever BerUtil.decode returns from this decoder to RecipientIdentifier, so
     * the decoder must yield instances of this class.
     */
    public static final Decoder2 DECODER = new RecipientIdentifierParser();

    public static RecipientIdentifier ofIssuerAndSerialNumber(IssuerAndSerialNumber issuerAndSerialNumber) {
        return new RecipientIdentifier(RecipientIdentifier.Type.ISSUER_AND_SERIAL_NUMBER, issuerAndSerialNumber);
    }

    public static RecipientIdentifier ofSubjectKeyIdentifier(OctetStringValue subjectKeyIdentifier) {
        return new RecipientIdentifier(RecipientIdentifier.Type.SUBJECT_KEY_IDENTIFIER, subjectKeyIdentifier);
    }


    /**
     * Decoding failures surface as PKIXException with code 2 wrapping the DecodingException.
     */
    public static RecipientIdentifier fromBytes(byte[] recipientIdentifierInBytes) throws PKIXException {
        try {
            return (RecipientIdentifier) BerUtil.decode(DECODER, recipientIdentifierInBytes);
        } catch (DecodingException e) {
            throw new PKIXException(2, e);
        }
    }


    private final RecipientIdentifier.Type type;

    /**
     * Makes no check that parameters matches type; the factories supply matching pairs, and the
     * getters cast wrapped on that basis.
     */
    RecipientIdentifier(RecipientIdentifier.Type type, TaggedEncodable parameters) {
        super(RecipientIdentifier.class, parameters);
        this.type = type;
    }

    public RecipientIdentifier.Type getType() {
        return type;
    }

    @Override
    public Asn1Tag getTag() {
        // SUBJECT_KEY_IDENTIFIER gets tag number 0, which typeForTag maps back to
        // SUBJECT_KEY_IDENTIFIER; ISSUER_AND_SERIAL_NUMBER reuses IssuerAndSerialNumber.TAG and is
        // read back as ISSUER_AND_SERIAL_NUMBER only when that tag's number differs from 0.
        Asn1Tag tag;
        if (type == RecipientIdentifier.Type.ISSUER_AND_SERIAL_NUMBER) {
            tag = IssuerAndSerialNumber.TAG;
        } else {
            Asn1Assert.assertTrue(type == RecipientIdentifier.Type.SUBJECT_KEY_IDENTIFIER);
            tag = Asn1Tag.valueOf(0L);
        }
        return tag;
    }

    /**
     * Returns null for the subject key identifier alternative instead of throwing, as
     * getSubjectKeyIdentifier does for the other one.
     */
    public IssuerAndSerialNumber getIssuerAndSerialNumber() {
        if (type == RecipientIdentifier.Type.ISSUER_AND_SERIAL_NUMBER)
            return (IssuerAndSerialNumber) wrapped;
        else
            return null;
    }

    public OctetStringValue getSubjectKeyIdentifier() {
        if (type == RecipientIdentifier.Type.SUBJECT_KEY_IDENTIFIER)
            return (OctetStringValue) wrapped;
        else
            return null;
    }

    public boolean isIssuerAndSerialNumber() {
        return type == RecipientIdentifier.Type.ISSUER_AND_SERIAL_NUMBER;
    }

    public boolean isSubjectKeyIdentifier() {
        return type == RecipientIdentifier.Type.SUBJECT_KEY_IDENTIFIER;
    }

    // Maps a decoded tag to the choice alternative; any tag number other than 0 means issuer and serial number
    static RecipientIdentifier.Type typeForTag(Asn1Tag tag) {
        RecipientIdentifier.Type type;
        // Compares the full long value, unlike the int narrowing in
        // OriginatorIdentifierOrKey.typeForTag, so a tag number of 4294967296 here selects
        // ISSUER_AND_SERIAL_NUMBER.
        if (tag.getNumber() == 0L) {
            type = RecipientIdentifier.Type.SUBJECT_KEY_IDENTIFIER;
        } else {
            type = RecipientIdentifier.Type.ISSUER_AND_SERIAL_NUMBER;
        }
        return type;
    }

    public enum Type {
        ISSUER_AND_SERIAL_NUMBER,
        SUBJECT_KEY_IDENTIFIER;

        public static Type[] copyValues() {
            return values().clone();
        }
    }
}
