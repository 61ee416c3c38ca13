package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Tag;

public enum GeneralNameType {
    OTHER_NAME(ASN1Tag.contextSpecific(0L)),

    RFC822_NAME(ASN1Tag.contextSpecific(1L)),

    DNS_NAME(ASN1Tag.contextSpecific(2L)),

    X400_ADDRESS(ASN1Tag.contextSpecific(3L)),

    DIRECTORY_NAME(ASN1Tag.contextSpecific(4L)),

    EDI_PARTY_NAME(ASN1Tag.contextSpecific(5L)),

    UNIFORM_RES_ID(ASN1Tag.contextSpecific(6L)),

    IP_ADDRESS(ASN1Tag.contextSpecific(7L)),

    REGISTERED_ID(ASN1Tag.contextSpecific(8L));

    private ASN1Tag tag;

    GeneralNameType(ASN1Tag tag) {
        this.tag = tag;
    }

    public final ASN1Tag getTag() {
        return tag;
    }

    /**
     * Matches on tag number alone, ignoring tag class; returns null when no constant has that
     * number, so callers must handle an unknown choice.
     */
    public static GeneralNameType forTag(ASN1Tag tag) {
        GeneralNameType type;
        for (int i = 0; i < valuesCopy().length; ++i) {
            type = valuesCopy()[i];
            if (type.getTag().getTagNumber() == tag.getTagNumber())
                return type;
        }
        return null;
    }

    /**
     * Returns a clone so callers cannot reorder or overwrite the enum's shared values array.
     */
    public static GeneralNameType[] valuesCopy() {
        return values().clone();
    }
}
