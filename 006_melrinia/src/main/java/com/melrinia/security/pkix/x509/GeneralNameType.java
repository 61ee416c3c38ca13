/*
 * Maps each GeneralName choice to its context tag number, 0 through 8, and back again through
 * forTag.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.Asn1Tag;

public enum GeneralNameType {
    OTHER_NAME(Asn1Tag.valueOf(0L)),

    RFC822_NAME(Asn1Tag.valueOf(1L)),

    DNS_NAME(Asn1Tag.valueOf(2L)),

    X400_ADDRESS(Asn1Tag.valueOf(3L)),

    DIRECTORY_NAME(Asn1Tag.valueOf(4L)),

    EDI_PARTY_NAME(Asn1Tag.valueOf(5L)),

    UNIFORM_RES_ID(Asn1Tag.valueOf(6L)),

    IP_ADDRESS(Asn1Tag.valueOf(7L)),

    REGISTERED_ID(Asn1Tag.valueOf(8L));

    private Asn1Tag tag;

    GeneralNameType(Asn1Tag tag) {
        this.tag = tag;
    }

    public final Asn1Tag getTag() {
        return tag;
    }

    /**
     * Matches on tag number alone, so the tag's class plays no part; for example, a tag numbered 4
     * gives DIRECTORY_NAME. A number outside 0 to 8 gives null.
     */
    public static GeneralNameType forTag(Asn1Tag tag) {
        GeneralNameType type;
        for (int i = 0; i < valuesCopy().length; ++i) {
            type = valuesCopy()[i];
            if (type.getTag().getNumber() == tag.getNumber())
                return type;
        }
        return null;
    }

    public static GeneralNameType[] valuesCopy() {
        return values().clone();
    }
}
