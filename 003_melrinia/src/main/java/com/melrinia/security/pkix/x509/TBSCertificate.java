/*
 * Holds the to-be-signed part of an X.509 certificate, as in the grammar above, and encodes it as
 * an ASN.1 SEQUENCE. The seven fields passed to the constructor are final, and all but version
 * must be non-null. issuerUID, subjectUID and extensions stay mutable and may be null. Extensions
 * can be replaced as a whole with setExtensions or grown one at a time with addExtension, and
 * every lookup method reads that same Extensions object.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.BitString;
import com.melrinia.util.Decoder2;
import com.melrinia.util.TaggedValue;
import com.melrinia.util.PolicyOid;
import com.melrinia.security.pkix.exception.TspException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Grammar:
 * <pre>
 * TBSCertificate  ::=  SEQUENCE  {
 *      version           [0]  EXPLICIT Version OPTIONAL, by dafault v1
 *      serialNumber          CertificateSerialNumber,
 *      signature             AlgorithmIdentifier,
 *      issuer                Name,
 *      validity              Validity,
 *      subject               Name,
 *      subjectPublicKeyInfo  SubjectPublicKeyInfo,
 *      issuerUID         [1] IMPLICIT UniqueIdentifier OPTIONAL,
 *                                -- if present, version MUST be v2 or v3
 *      subjectUID        [2] IMPLICIT UniqueIdentifier OPTIONAL,
 *                                -- if present, version MUST be v2 or v3
 *      extensions        [3] EXPLICIT Extensions OPTIONAL
 *                                -- if present, version MUST be v3
 * </pre>
 */
public class TBSCertificate extends PrimitiveBase {

    private final Version version;
    private final AsnInteger serialNumber;
    private final AlgorithmIdentifier signatureAlgId;
    private final Name issuer;
    private final Validity validity;
    private final Name subject;
    private final SubjectPublicKeyInfo subjectPublicKeyInfo;
    /**
     * Null means the part is absent; hasIssuerUID, hasSubjectUID and hasExtensions test for that.
     */
    private BitString issuerUID;
    private BitString subjectUID;
    private Extensions extensions;

    public static final Decoder2 DECODER =
            new TbsCertListTemplate();

    public TBSCertificate(Version version, AsnInteger serialNumber,
                          AlgorithmIdentifier signatureAlgId, Name issuer, Validity validity,
                          Name subject, SubjectPublicKeyInfo subjectPublicKeyInfo) {
        super(TBSCertificate.class);
        debug("ver = " + version + ", serial = " + PKIXUtils.arrayToString(serialNumber.toByteArray()) +
                ", signAlg = " + signatureAlgId +
                ", issuer = " + issuer + ", validity = " + validity +
                ", subject = " + subject + ", spki = " + subjectPublicKeyInfo);
        PKIXUtils.verifyNotNull(serialNumber, signatureAlgId, issuer,
                validity, subject, subjectPublicKeyInfo);

        // A null version is stored as v1, so getVersion never returns null and encode can compare
        // against v1 directly.
        this.version = version != null ? version : Version.v1;
        this.serialNumber = serialNumber;
        this.signatureAlgId = signatureAlgId;
        this.issuer = issuer;
        this.validity = validity;
        this.subject = subject;
        this.subjectPublicKeyInfo = subjectPublicKeyInfo;
    }

    public Version getVersion() {
        return version;
    }

    public AsnInteger getSerialNumber() {
        return serialNumber;
    }

    public AlgorithmIdentifier getSignatureAlgId() {
        return signatureAlgId;
    }

    public Name getIssuer() {
        return issuer;
    }

    public Validity getValidity() {
        return validity;
    }

    public Name getSubject() {
        return subject;
    }

    public SubjectPublicKeyInfo getSubjectPublicKeyInfo() {
        return subjectPublicKeyInfo;
    }

    public void setIssuerUID(BitString uid) {
        debug("issuerUID = " + uid);
        issuerUID = uid;
    }

    public boolean hasIssuerUID() {
        return issuerUID != null;
    }

    public BitString getIssuerUID() {
        return issuerUID;
    }

    public void setSubjectUID(BitString uid) {
        debug("subjectUID = " + uid);
        subjectUID = uid;
    }

    public boolean hasSubjectUID() {
        return subjectUID != null;
    }

    public BitString getSubjectUID() {
        return subjectUID;
    }

    public boolean hasExtensions() {
        // An Extensions object with no entries counts as having no extensions, the same as null.
        if (extensions == null || extensions.isEmpty())
            return false;
        return true;
    }

    public void setExtensions(Extensions ex) {
        debug("exts = " + ex);
        extensions = ex;
    }

    public Extensions getExtensions() {
        return extensions;
    }

    public void addExtension(Extension ex) {
        debug("ext = " + ex);
        PKIXUtils.verifyNotNull(ex);

        // The container is created on the first add, so a certificate built without extensions
        // keeps the field null until then.
        if (extensions == null)
            extensions = new Extensions(ex);
        else
            extensions.add(ex);
    }

    public List getExtensionList() throws TspException {
        // Returns null, not an empty list, when no extensions were set; an empty Extensions object
        // still goes to decodeExtensions.
        if (extensions == null)
            return null;

        return extensions.decodeExtensions();
    }

    public boolean hasExtension(PolicyOid oid) {
        debug("oid = " + oid);

        // Delegates to getExtension, so the result is false both when no extensions exist and when
        // none matches the oid.
        return getExtension(oid) != null;
    }

    public Extension getExtension(PolicyOid oid) {
        debug("oid = " + oid);

        if (extensions == null)
            return null;

        return extensions.findExtension(oid);
    }

    /**
     * Collects the OID strings of extensions whose critical flag equals isCritical, so false
     * yields the non-critical ones. For example, with one critical and two non-critical extensions
     * that have distinct OIDs, true gives a one-element set and false a two-element set. The set
     * merges repeated OIDs, and it is empty, never null, when there are no extensions.
     */
    public Set getCriticalExtensionOids(boolean isCritical) {
        debug("isCritical = " + isCritical);

        Set set = new HashSet();
        if (extensions != null) {
            for (int i = 0, size = extensions.size(); i < size; i++) {
                Extension ex = (Extension) extensions.get(i);
                if (ex.isCritical() == isCritical) {
                    set.add(ex.getExtnId().toString());
                }
            }
        }
        return set;
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException {
        ASN1Sequence seq = new ASN1Sequence();
        // The version is left out when it equals v1, matching the grammar default, and is
        // otherwise wrapped in context tag [0]. Since null was already replaced by v1, a v1
        // certificate starts its sequence with serialNumber.
        if (version != Version.v1)
            seq.add(new TaggedValue(Asn1Tag.valueOf(0L), version.toAsn1Integer()));
        seq.add(serialNumber);
        seq.add(signatureAlgId);
        seq.add(issuer);
        seq.add(validity);
        seq.add(subject);
        seq.add(subjectPublicKeyInfo);
        // The UIDs use context tags [1] and [2] through the tagged addOptional, while extensions
        // go inside an explicit [3] wrapper.
        seq.addOptional(Asn1Tag.valueOf(1L), issuerUID);
        seq.addOptional(Asn1Tag.valueOf(2L), subjectUID);
        seq.addExplicitOptional(Asn1Tag.valueOf(3L), extensions);
        seq.encode(tag, out);
    }

    @Override
    public String toString() {
        return "TBSCertificate [version=" + version +
                ", serialNumber=" + serialNumber +
                ", signatureAlgId=" + signatureAlgId +
                ", issuer=" + issuer +
                ", validity=" + validity +
                ", subject=" + subject +
                ", spki=" + subjectPublicKeyInfo +
                ", issuerUID=" + issuerUID +
                ", subjectUID=" + subjectUID +
                ", extensions=" + extensions
                + "]";
    }

}
