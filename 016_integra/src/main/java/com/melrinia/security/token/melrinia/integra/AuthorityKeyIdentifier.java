/*
 * Decodes an authority key identifier extension value into three optional parts: a key identifier
 * under context tag 0, general names under tag 1 and a serial number under tag 2. The constructor
 * first has the Asn1Extension base check the OID, then decodes the value bytes against the static
 * tag map built once in the static block, and casts each slot of the resulting sequence. Any part
 * absent from the encoding stays null, and equals, hashCode and toString cover all three fields,
 * null included.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TagTypeMap;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.OctetStringValue;

/**
 * Authority Key Identifier (AKI) extension.
 *
 *
 */
public class AuthorityKeyIdentifier extends Asn1Extension {

    private KeyIdentifier keyIdentifier;
    private GeneralNames generalNames;
    private ASN1Integer serialNumber;

    public static final PolicyOid oid = new PolicyOid("2.5.29.35");

    private static final TagTypeMap template;

    static {
        // Each entry pairs a context tag number with the decoder used when that tag appears; the
        // constructor reads slots 0, 1 and 2 in the order they are added here, so reordering these
        // lines would mismatch the casts.
        template = ASN1Sequence.newBuilder();
        template.add(Asn1Tag.valueOf(0L), OctetStringValue.DECODER);
        template.add(Asn1Tag.valueOf(1L), GeneralNames.DECODER);
        template.add(Asn1Tag.valueOf(2L), ASN1Integer.DECODER);
    }

    public AuthorityKeyIdentifier(Extension extension) throws DecodingException {
        super(extension, AuthorityKeyIdentifier.class, AuthorityKeyIdentifier.oid);
        // An OID mismatch surfaces as IllegalArgumentException from the base constructor, not as
        // DecodingException.
        ASN1Sequence seq = ASN1Sequence.decode(AuthorityKeyIdentifier.template, extension.getValueBytes());
        // Only slot 0 is rewrapped, turning the raw octet string into a KeyIdentifier; a missing
        // slot stays null instead of being wrapped.
        keyIdentifier = seq.get(0) == null ? null : new KeyIdentifier((OctetStringValue) seq.get(0));
        // Slots 1 and 2 are cast directly, and a null slot casts to null.
        generalNames = (GeneralNames) seq.get(1);
        serialNumber = (ASN1Integer) seq.get(2);

        debug("keyId=" + keyIdentifier + ", generalNames=" + generalNames + ", certSN=" + serialNumber);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((serialNumber == null) ? 0 : serialNumber.hashCode());
        result = prime * result + ((generalNames == null) ? 0 : generalNames.hashCode());
        result = prime * result + ((keyIdentifier == null) ? 0 : keyIdentifier.hashCode());
        return result;
    }

    /**
     * Compares the three fields in turn, with two nulls counting as equal; the getClass check
     * keeps a subclass instance from equalling a base instance.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        AuthorityKeyIdentifier other = (AuthorityKeyIdentifier) obj;
        if (serialNumber == null) {
            if (other.serialNumber != null) {
                return false;
            }
        } else if (!serialNumber.equals(other.serialNumber)) {
            return false;
        }
        if (generalNames == null) {
            if (other.generalNames != null) {
                return false;
            }
        } else if (!generalNames.equals(other.generalNames)) {
            return false;
        }
        if (keyIdentifier == null) {
            if (other.keyIdentifier != null) {
                return false;
            }
        } else if (!keyIdentifier.equals(other.keyIdentifier)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "AuthorityKeyIdentifier [keyIdentifier=" + keyIdentifier + ", generalNames=" + generalNames
                + ", authorityCertSerialNumber=" + serialNumber + "]";
    }
}
