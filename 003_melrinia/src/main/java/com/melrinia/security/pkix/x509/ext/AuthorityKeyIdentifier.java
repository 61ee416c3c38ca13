package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.DecodingException;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.TagTypeMap;
import com.melrinia.security.pkix.exception.AsnEncodingException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.exception.SignerException;
import com.melrinia.security.pkix.x509.Extension;
import com.melrinia.security.pkix.x509.GeneralNames;
import com.melrinia.security.pkix.x509.KeyIdentifier;

public class AuthorityKeyIdentifier extends AbstractExtension {

    public static final PolicyOid OID = new PolicyOid("2.5.29.35");

    private KeyIdentifier keyIdentifier;
    private GeneralNames generalNames;
    private AsnInteger authorityCertSerialNumber;

    // SEQUENCE {
    // [0] KeyIdentifier OPTIONAL,
    // [1] GeneralNames OPTIONAL,
    // [2] CertificateSerialNumber OPTIONAL }
    private static final TagTypeMap typeMap = ASN1Sequence.newBuilder();
    static {
        // Each context tag from 0 to 2 maps to the decoder for its field. All are optional, so a
        // missing tag leaves a null slot in the decoded sequence, which the constructor below
        // tests for.
        typeMap.addOptional(Asn1Tag.valueOf(0L), OctetStringValue.DECODER);
        typeMap.addOptional(Asn1Tag.valueOf(1L), GeneralNames.TEMPLATE);
        typeMap.addOptional(Asn1Tag.valueOf(2L), AsnInteger.DECODER);
    }

    public AuthorityKeyIdentifier(Extension initial) throws DecodingException {
        super(initial, AuthorityKeyIdentifier.class, OID);
        // The extension value bytes are parsed against the tag map, so slots 0, 1 and 2 of the
        // result follow tags [0], [1] and [2].
        ASN1Sequence seq = ASN1Sequence.decode(typeMap, initial.getExtnValueBytes());

        // Значения, попавшие к нам из сертификатов, мы не проверяем
        keyIdentifier = seq.get(0) == null ? null : new KeyIdentifier((OctetStringValue) seq.get(0));
        generalNames = (GeneralNames) seq.get(1);
        authorityCertSerialNumber = (AsnInteger) seq.get(2);
        debug("keyId=" + keyIdentifier + ", generalNames=" + generalNames + ", certSN=" + authorityCertSerialNumber);
    }

    public AuthorityKeyIdentifier(KeyIdentifier kid, GeneralNames authCerIss, AsnInteger certSerNumber)
            throws SignerException {
        super(AuthorityKeyIdentifier.class);
        debug("kid = " + kid + ", authCerIss = " + authCerIss + ", certSerNumber = " + certSerNumber);
        keyIdentifier = kid;
        generalNames = authCerIss;
        authorityCertSerialNumber = certSerNumber;
        // XOR is true when exactly one of the two is null. For example, names with a null serial
        // number throw, while both null or both set pass; the key identifier is free either way.
        if ((generalNames == null) ^ (authorityCertSerialNumber == null)) {
            throw new SignerException("authCerIss and certSerNumber shall both be present or both be absent");
        }
    }

    public void setGeneralNames(GeneralNames generalNames) throws AsnEncodingException {
        debug("generalNames = " + generalNames);
        // The new names are checked against the serial number already stored. With no serial
        // number set, only null is accepted here; with one set, only non-null names are.
        if ((generalNames == null) ^ (authorityCertSerialNumber == null)) {
            throw new AsnEncodingException("authCerIss and certSerNumber shall both be present or both be absent");
        }
        this.generalNames = generalNames;
    }

    public GeneralNames getGeneralNames() {
        return this.generalNames;
    }

    public void setKeyIdentifier(KeyIdentifier keyIdentifier) {
        debug("keyIdentifier = " + keyIdentifier);
        this.keyIdentifier = keyIdentifier;
    }

    public KeyIdentifier getKeyIdentifier() {
        return this.keyIdentifier;
    }

    public void setAuthorityCertSerialNumber(AsnInteger authorityCertSerialNumber) throws PKIXException {
        debug("authorityCertSerialNumber = " + authorityCertSerialNumber);
        // Mirror of the check in setGeneralNames: the new serial number must match whether names
        // are already stored, but the exception type differs.
        if ((generalNames == null) ^ (authorityCertSerialNumber == null)) {
            throw new PKIXException("authCerIss and certSerNumber shall both be present or both be absent");
        }
        this.authorityCertSerialNumber = authorityCertSerialNumber;
    }

    public AsnInteger getAuthorityCertSerialNumber() {
        return this.authorityCertSerialNumber;
    }

    @Override
    public Extension toExtension(boolean isCritical) {
        ASN1Sequence seq = new ASN1Sequence();
        seq.addOptional(Asn1Tag.valueOf(0L), keyIdentifier);
        // The pair is written only when both are present. If a decoded instance holds just one of
        // them, that one is left out of the encoding. The key identifier is added on its own
        // through addOptional.
        if (this.generalNames != null && this.authorityCertSerialNumber != null) {
            seq.add(Asn1Tag.valueOf(1L), generalNames);
            seq.add(Asn1Tag.valueOf(2L), authorityCertSerialNumber);
        }
        return createExtension(OID, isCritical, seq.encode());
    }

    @Override
    public int hashCode() {
        // Combines the three nullable fields in a fixed order with multiplier 31, with null
        // counting as 0. These are the same fields that equals compares.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.authorityCertSerialNumber == null) ? 0 : this.authorityCertSerialNumber.hashCode());
        result = prime * result + ((this.generalNames == null) ? 0 : this.generalNames.hashCode());
        result = prime * result + ((this.keyIdentifier == null) ? 0 : this.keyIdentifier.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AuthorityKeyIdentifier other = (AuthorityKeyIdentifier) obj;
        // Each field is compared null-safely: two nulls match, and a null against a value does
        // not.
        if (this.authorityCertSerialNumber == null) {
            if (other.authorityCertSerialNumber != null)
                return false;
        } else if (!this.authorityCertSerialNumber.equals(other.authorityCertSerialNumber))
            return false;
        if (this.generalNames == null) {
            if (other.generalNames != null)
                return false;
        } else if (!this.generalNames.equals(other.generalNames))
            return false;
        if (this.keyIdentifier == null) {
            if (other.keyIdentifier != null)
                return false;
        } else if (!this.keyIdentifier.equals(other.keyIdentifier))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "AuthorityKeyIdentifier [keyIdentifier=" + this.keyIdentifier + ", generalNames=" + this.generalNames
                + ", authorityCertSerialNumber=" + this.authorityCertSerialNumber + "]";
    }

}
