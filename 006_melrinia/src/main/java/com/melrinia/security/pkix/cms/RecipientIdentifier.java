package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Decoder2;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive2;
import com.melrinia.support.Asserts;

/**
 * Holds either an issuer and serial number or a subject key identifier, as selected by type.
 */
public class RecipientIdentifier extends TaggedPrimitive2 {
    public static final ASN1Decoder DECODER = new RecipientIdentifierParser();

    public static RecipientIdentifier ofIssuerAndSerialNumber(IssuerAndSerialNumber issuerAndSerialNumber) {
        return new RecipientIdentifier(RecipientIdentifier$Type.ISSUER_AND_SERIAL_NUMBER, issuerAndSerialNumber);
    }

    public static RecipientIdentifier ofSubjectKeyIdentifier(Asn1OctetString subjectKeyIdentifier) {
        return new RecipientIdentifier(RecipientIdentifier$Type.SUBJECT_KEY_IDENTIFIER, subjectKeyIdentifier);
    }


    /**
     * Decoding failures surface as PKIXException with code 2 wrapping the ASN1Exception.
     */
    public static RecipientIdentifier fromBytes(byte[] recipientIdentifierInBytes) throws PKIXException {
        try {
            return (RecipientIdentifier) ASN1Decoder2.decode(DECODER, recipientIdentifierInBytes);
        } catch (ASN1Exception e) {
            throw new PKIXException(2, e);
        }
    }


    private final RecipientIdentifier$Type type;

    /**
     * The type must agree with the class of parameters, since getters cast wrapped without
     * checking.
     */
    RecipientIdentifier(RecipientIdentifier$Type type, ASN1Parameters parameters) {
        super(RecipientIdentifier.class, parameters);
        this.type = type;
    }

    public RecipientIdentifier$Type getType() {
        return type;
    }

    @Override
    public ASN1Tag getTag() {
        ASN1Tag tag;
        // Issuer and serial number is encoded with its own tag; the key identifier uses context
        // tag 0.
        if (type == RecipientIdentifier$Type.ISSUER_AND_SERIAL_NUMBER) {
            tag = IssuerAndSerialNumber.TAG;
        } else {
            // Adding a third enum constant without a branch here makes this check fail.
            Asserts.check(type == RecipientIdentifier$Type.SUBJECT_KEY_IDENTIFIER);
            tag = ASN1Tag.contextSpecific(0L);
        }
        return tag;
    }

    public IssuerAndSerialNumber getIssuerAndSerialNumber() {
        if (type == RecipientIdentifier$Type.ISSUER_AND_SERIAL_NUMBER)
            return (IssuerAndSerialNumber) wrapped;
        else
            return null;
    }

    /**
     * Returns null unless the type is subject key identifier.
     */
    public Asn1OctetString getSubjectKeyIdentifier() {
        if (type == RecipientIdentifier$Type.SUBJECT_KEY_IDENTIFIER)
            return (Asn1OctetString) wrapped;
        else
            return null;
    }

    public boolean isIssuerAndSerialNumber() {
        return type == RecipientIdentifier$Type.ISSUER_AND_SERIAL_NUMBER;
    }

    public boolean isSubjectKeyIdentifier() {
        return type == RecipientIdentifier$Type.SUBJECT_KEY_IDENTIFIER;
    }

    // Maps a decoded tag to the choice alternative; any tag number other than 0 means issuer and serial number
    static RecipientIdentifier$Type typeForTag(ASN1Tag tag) {
        RecipientIdentifier$Type type;
        if (tag.getTagNumber() == 0L) {
            type = RecipientIdentifier$Type.SUBJECT_KEY_IDENTIFIER;
        } else {
            type = RecipientIdentifier$Type.ISSUER_AND_SERIAL_NUMBER;
        }
        return type;
    }

}
