/*
 * Decodes the authority key identifier extension. The Extension constructor first checks the OID.
 * The value is then decoded against a static three-slot template whose slots are the context tags
 * [0], [1] and [2], and the results are read back by slot index into keyIdentifier, generalNames
 * and authorityCertSerialNumber. All three take part in equality, hashing and toString, each
 * compared null-safely.
 */
package com.melrinia.security.file.iit;

public class AuthorityKeyIdentifier extends Extension {
    /**
     * <pre>
     * AuthorityKeyIdentifier ::= SEQUENCE {
     *      keyIdentifier             [0] KeyIdentifier           OPTIONAL,
     *      authorityCertIssuer       [1] GeneralNames            OPTIONAL,
     *      authorityCertSerialNumber [2] CertificateSerialNumber OPTIONAL  }
     * KeyIdentifier ::= OCTET STRING
     * </pre>
     */
    public final static ObjectIdentifier OID = new ObjectIdentifier("2.5.29.35");

    private KeyIdentifier keyIdentifier;
    private GeneralNamesParser generalNames;
    private KeyAlgorithm authorityCertSerialNumber;

    /**
     * Built once in the static block. Slot order there fixes what get(0), get(1) and get(2) return
     * in the constructor, so reordering the addTagged calls shifts the fields.
     */
    private static final Asn1Stream.SequenceTemplate TEMPLATE;

    static {
        TEMPLATE = Asn1Stream.newTemplate();
        // Slot [0] is read as a ByteString, which the constructor then wraps in a KeyIdentifier.
        TEMPLATE.addTagged(TypeTag.contextTag(0), ByteString.decoder);
        TEMPLATE.addTagged(TypeTag.contextTag(1), GeneralNamesParser.decoder);
        TEMPLATE.addTagged(TypeTag.contextTag(2), KeyAlgorithm.decoder);
    }

    public AuthorityKeyIdentifier(final EncodedExtension ee) throws DecodingException {
        super(ee, AuthorityKeyIdentifier.class, OID);

        // Decoding happens only after super has accepted the OID.
        final Asn1Stream asn1Codec2 = Asn1Stream.decode(TEMPLATE, ee.getValue());

        // An absent key identifier stays null. The other two fields are assigned as returned.
        keyIdentifier = asn1Codec2.get(0) == null ? null : new KeyIdentifier((ByteString)asn1Codec2.get(0));
        generalNames = (GeneralNamesParser) asn1Codec2.get(1);
        authorityCertSerialNumber = (KeyAlgorithm) asn1Codec2.get(2);
        // Logs the three decoded fields once they are assigned.
        logInfo("keyId=" + keyIdentifier + ", generalNames=" + generalNames + ", certSN=" + authorityCertSerialNumber);
    }

    /**
     * Combines the fields in the order serial number, names, key identifier, and a null field
     * contributes 0. Two objects that are equal under equals therefore get the same hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((authorityCertSerialNumber == null) ? 0 : authorityCertSerialNumber.hashCode());
        result = prime * result + ((generalNames == null) ? 0 : generalNames.hashCode());
        result = prime * result + ((keyIdentifier == null) ? 0 : keyIdentifier.hashCode());
        return result;
    }

    /**
     * Two instances are equal only when they are the same class and every field matches, where two
     * nulls count as a match.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AuthorityKeyIdentifier other = (AuthorityKeyIdentifier) obj;
        if (authorityCertSerialNumber == null) {
            if (other.authorityCertSerialNumber != null) {
                return false;
            }
        } else if (!authorityCertSerialNumber.equals(other.authorityCertSerialNumber)) {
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
        return "AuthorityKeyIdentifier [keyIdentifier=" + keyIdentifier + ", generalNames=" + generalNames + ", authorityCertSerialNumber=" + authorityCertSerialNumber + "]";
    }
}
