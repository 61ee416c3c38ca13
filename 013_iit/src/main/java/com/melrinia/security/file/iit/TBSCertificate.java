/*
 * Holds the to-be-signed part of an X.509 certificate and converts it to and from an ASN.1
 * SEQUENCE. The decoder fills a ten-slot template and reads the slots by index. It builds the
 * instance from the seven required fields, then supplies issuer UID, subject UID and extensions
 * through the setters. encode writes the same fields in the same order, leaving out the version
 * when it is v1. Lookups over the extensions go through the Extensions object, and a null
 * extensions field means none were set.
 */
package com.melrinia.security.file.iit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TBSCertificate extends AbstractSequence {
    /**
     * Never null after construction, because a null argument becomes Version.v1.
     */
    private Version version;
    private KeyAlgorithm serialNumber;
    private AlgorithmId signatureAlgId;
    private AccessDescriptionValue issuer;
    private Validity validity;
    private AccessDescriptionValue subject;
    private KeyPairData subjectPublicKeyInfo;
    /**
     * The two unique IDs and the extensions are optional and are set only through the setters;
     * each stays null until set.
     */
    private BitString issuerUID;
    private BitString subjectUID;
    private Extensions extensions;

    public static final TypeReader DECODER = new TBSCertificateDecoder();

    public TBSCertificate(final Version version, final KeyAlgorithm serialNumber, final AlgorithmId signatureAlgId, final AccessDescriptionValue issuer, final Validity validity, final AccessDescriptionValue subject, final KeyPairData subjectPublicKeyInfo) {
        super(TBSCertificate.class);
        logInfo("ver = " + version + ", " + "serial = " + HashUtils.toHex(serialNumber.toByteArray()) + ", signAlg = " + signatureAlgId + ", issuer = " + issuer + ", validity = " + validity + ", " + "subject = " + subject + ", spki = " + subjectPublicKeyInfo);

        // version is not passed here; a null version is accepted and becomes v1.
        HashUtils.validate(serialNumber, signatureAlgId, issuer, validity, subject, subjectPublicKeyInfo);

        this.version = version == null ? Version.v1 : version;
        this.serialNumber = serialNumber;
        this.signatureAlgId = signatureAlgId;
        this.issuer = issuer;
        this.validity = validity;
        this.subject = subject;
        this.subjectPublicKeyInfo = subjectPublicKeyInfo;
    }

    public final Version getVersion() {
        return version;
    }

    public final KeyAlgorithm getSerialNumber() {
        return serialNumber;
    }

    public final AlgorithmId getSignatureAlgId() {
        return signatureAlgId;
    }

    public final AccessDescriptionValue getIssuer() {
        return issuer;
    }

    public final Validity getValidity() {
        return validity;
    }

    public final AccessDescriptionValue getSubject() {
        return subject;
    }

    public final KeyPairData getSubjectPublicKeyInfo() {
        return subjectPublicKeyInfo;
    }

    public final void setIssuerUID(final BitString issuerUID) {
        logInfo("issuerUID = " + issuerUID);
        this.issuerUID = issuerUID;
    }

    public final boolean hasIssuerUID() {
        return issuerUID != null;
    }

    public final BitString getIssuerUID() {
        return issuerUID;
    }

    public final void setSubjectUID(final BitString subjectUID) {
        logInfo("subjectUID = " + subjectUID);
        this.subjectUID = subjectUID;
    }

    public final boolean hasSubjectUID() {
        return subjectUID != null;
    }

    public final BitString getSubjectUID() {
        return subjectUID;
    }

    public final void setExtensions(final Extensions extensions) {
        logInfo("exts = " + extensions);
        this.extensions = extensions;
    }

    /**
     * Returns null, not an empty list, when no extensions were set.
     */
    public final List getExtensions() throws Asn1CauseException {
        return extensions == null ? null : extensions.getList();
    }

    /**
     * Delegates to getExtension, so the oid is logged twice per call.
     */
    public final boolean hasExtension(final ObjectIdentifier oid) {
        logInfo("oid = " + oid);
        return getExtension(oid) != null;
    }

    public final EncodedExtension getExtension(final ObjectIdentifier oid) {
        logInfo("oid = " + oid);
        return extensions == null ? null: extensions.get(oid);
    }

    /**
     * Collects the string form of the OID of each extension whose critical flag equals the
     * argument, so passing false gives the non-critical ones. With no extensions the set is empty.
     */
    public final Set getCriticalExtensionOIDs(final boolean isCritical) {
        logInfo("isCritical = " + isCritical);
        final Set result = new HashSet();
        if (extensions != null) {
            for (int i = 0, size = extensions.size(); i < size; ++i) {
                final EncodedExtension e = (EncodedExtension) extensions.get(i);
                if (e.isCritical() == isCritical) {
                    result.add(e.getOid().toString());
                }
            }
        }
        return result;
    }

    @Override
    public final void encode(final TypeTag taggingTag, final OutputStream output) throws IOException {
        final Asn1Stream asn1Codec2 = new Asn1Stream();

        // The version is DEFAULT v1, so it is written as [0] only for v2 or v3; e.g. v3 is written
        // as [0] holding INTEGER 2.
        if (version != Version.v1) {
            asn1Codec2.add(new ExplicitlyTagged(TypeTag.contextTag(0), version.toInteger()));
        }

        // These six go in the order the decoder's template expects them, slots 1 to 6.
        asn1Codec2.add(serialNumber);
        asn1Codec2.add(signatureAlgId);
        asn1Codec2.add(issuer);
        asn1Codec2.add(validity);
        asn1Codec2.add(subject);
        asn1Codec2.add(subjectPublicKeyInfo);
        // Issuer UID, subject UID and extensions take context tags [1], [2] and [3], matching the
        // decoder's slots 7, 8 and 9.
        asn1Codec2.addTagged(TypeTag.contextTag(1), issuerUID);
        asn1Codec2.addTagged(TypeTag.contextTag(2), subjectUID);
        asn1Codec2.addList(TypeTag.contextTag(3), extensions);

        asn1Codec2.encode(taggingTag, output);
    }

    @Override
    public String toString() {
        return "TBSCertificate [version=" + version + ", serialNumber=" + serialNumber + ", signatureAlgId=" + signatureAlgId + ", issuer=" + issuer + ", validity=" + validity + ", subject=" + subject + ", spki=" + subjectPublicKeyInfo + ", issuerUID=" + issuerUID + ", subjectUID=" + subjectUID + ", extensions=" + extensions + "]";
    }

    static final class TBSCertificateDecoder extends AbstractSequenceDecoder {
        public TBSCertificateDecoder() {
            super();
            // Slot 0 reads an explicit [0] wrapping an INTEGER, with a [0]-wrapped v1 as its
            // default.
            final ExplicitlyTagged.ExplicitDecoder tvBuilder = ExplicitlyTagged.explicit(TypeTag.contextTag(0), KeyAlgorithm.decoder);
            final ExplicitlyTagged defaultValue = new ExplicitlyTagged(TypeTag.contextTag(0), Version.v1.toInteger());

            template.add(tvBuilder, defaultValue);
            // Slots 1 to 6 are required and are read in the fixed order serial, signature
            // algorithm, issuer, validity, subject and public key info. decode reads them by these
            // indexes.
            template.add(KeyAlgorithm.decoder);
            template.add(AlgorithmId.reader);
            template.add(AccessDescriptionValue.DECODER);
            template.add(Validity.DECODER);
            template.add(AccessDescriptionValue.DECODER);
            template.add(KeyPairData.DECODER);
            template.addTagged(TypeTag.contextTag(1), BitString.decoder);
            template.addTagged(TypeTag.contextTag(2), BitString.decoder);
            // Slot 9 holds the Extensions list inside an explicit [3].
            template.addOptional(new ExplicitlyTagged.ExplicitDecoder(TypeTag.contextTag(3), Extensions.DECODER));
        }

        @Override
        public final Encodable decode(final TypeTag taggingTag, final InputStream input) throws IOException {
            final Asn1Stream asn1Codec2 = decodeSequence(taggingTag, input);
            ExplicitlyTagged tagged;

            // A null slot gives v1. Otherwise the wrapped INTEGER goes through
            // Version.fromInteger, e.g. 2 yields v3.
            final Version version = (tagged = (ExplicitlyTagged) asn1Codec2.get(0)) == null ?
                    Version.v1 : Version.fromInteger((KeyAlgorithm) tagged.getValue());
            final KeyAlgorithm serialNumber = (KeyAlgorithm) asn1Codec2.get(1);

            final AlgorithmId signatureAlgId = (AlgorithmId) asn1Codec2.get(2);
            final AccessDescriptionValue issuer = (AccessDescriptionValue) asn1Codec2.get(3);
            final Validity validity = (Validity) asn1Codec2.get(4);
            final AccessDescriptionValue subject = (AccessDescriptionValue) asn1Codec2.get(5);

            final KeyPairData subjectPublicKeyInfo = (KeyPairData) asn1Codec2.get(6);

            final BitString issuerUID = (BitString) asn1Codec2.get(7);
            final BitString subjectUID = (BitString) asn1Codec2.get(8);

            // Extensions arrive wrapped in the [3] ExplicitlyTagged and are unwrapped here. A null
            // stays null.
            final Extensions extensions = (tagged = (ExplicitlyTagged) asn1Codec2.get(9)) == null ?
                    null : (Extensions) tagged.getValue();

            // The seven required fields go through the constructor and its HashUtils.validate
            // call. The optional ones are set afterwards, and the setters accept null.
            final TBSCertificate tbsCertificate = new TBSCertificate(version, serialNumber, signatureAlgId, issuer, validity, subject, subjectPublicKeyInfo);
            tbsCertificate.setIssuerUID(issuerUID);
            tbsCertificate.setSubjectUID(subjectUID);
            tbsCertificate.setExtensions(extensions);
            return tbsCertificate;
        }
    }
}
