/*
 * Holds the to-be-signed fields of an X.509 certificate and writes them as one ASN.1 sequence in
 * the fixed certificate order. The constructor takes the required fields; the two unique IDs and
 * the extensions are set afterwards and are optional in the encoding. Every extension query goes
 * through the held Extensions object and treats a null one as having no extensions. decode parses
 * bytes with the class DECODER and wraps parse errors in PKIXException.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.Decoder2;
import com.melrinia.security.asn1.ASN1Decoding;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;
import com.melrinia.util.TaggedObject2;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.exception.ExtensionDecodingException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TBSCertificate extends TaggedPrimitive {

    private Version version;
    private AsnInteger serialNumber;
    private AlgorithmIdentifier signatureAlgorithm;
    private X500Name issuer;
    private Validity validity;
    private X500Name subject;
    private SubjectPublicKeyInfo subjectPublicKeyInfo;
    private BitString issuerUniqueID;
    private BitString subjectUniqueID;
    private Extensions extensions;

    public static final Decoder2 DECODER = new TbsCertificateDecoder();

    /**
     * Decoding failures become a PKIXException with code 2, in the same way as
     * CertificateList.decode.
     */
    public static TBSCertificate decode(byte[] encoded) throws PKIXException {
        try {
            return (TBSCertificate) ASN1Decoding.decode(DECODER, encoded);
        } catch (DecodingException e) {
            throw new PKIXException(2, e);
        }
    }

    /**
     * A null version is stored as Version.v1, which encode then leaves out of the output. The
     * other six required fields go through verifyNotNull.
     */
    public TBSCertificate(Version version, AsnInteger serialNumber, AlgorithmIdentifier signatureAlgorithm, X500Name issuer, Validity validity, X500Name subject, SubjectPublicKeyInfo subjectPublicKeyInfo) {
        super(TBSCertificate.class);
        debug("ver = " + version + ", serial = " + PKIXUtils.arrayToString(serialNumber.toByteArray()) + ", signAlg = " + signatureAlgorithm + ", issuer = " + issuer + ", validity = " + validity + ", subject = " + subject + ", spki = " + subjectPublicKeyInfo);
        PKIXUtils.verifyNotNull(serialNumber, signatureAlgorithm, issuer, validity, subject, subjectPublicKeyInfo);
        this.version = version == null ? Version.v1 : version;
        this.serialNumber = serialNumber;
        this.signatureAlgorithm = signatureAlgorithm;
        this.issuer = issuer;
        this.validity = validity;
        this.subject = subject;
        this.subjectPublicKeyInfo = subjectPublicKeyInfo;
    }

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    public AsnInteger getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(AsnInteger serialNumber) {
        this.serialNumber = serialNumber;
    }

    public AlgorithmIdentifier getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public void setSignatureAlgorithm(AlgorithmIdentifier signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public X500Name getIssuer() {
        return issuer;
    }

    public void setIssuer(X500Name issuer) {
        this.issuer = issuer;
    }

    public Validity getValidity() {
        return validity;
    }

    public void setValidity(Validity validity) {
        this.validity = validity;
    }

    public X500Name getSubject() {
        return subject;
    }

    public void setSubject(X500Name subject) {
        this.subject = subject;
    }

    public SubjectPublicKeyInfo getSubjectPublicKeyInfo() {
        return subjectPublicKeyInfo;
    }

    public void setSubjectPublicKeyInfo(SubjectPublicKeyInfo subjectPublicKeyInfo) {
        this.subjectPublicKeyInfo = subjectPublicKeyInfo;
    }

    public void setIssuerUniqueID(BitString issuerUniqueID) {
        debug("issuerUID = " + issuerUniqueID);
        this.issuerUniqueID = issuerUniqueID;
    }

    public boolean hasIssuerUniqueID() {
        return issuerUniqueID != null;
    }

    public BitString getIssuerUniqueID() {
        return issuerUniqueID;
    }

    public void setSubjectUniqueID(BitString subjectUniqueID) {
        debug("subjectUID = " + subjectUniqueID);
        this.subjectUniqueID = subjectUniqueID;
    }

    public boolean hasSubjectUniqueID() {
        return subjectUniqueID != null;
    }

    public BitString getSubjectUniqueID() {
        return subjectUniqueID;
    }

    /**
     * An Extensions object that exists but holds no entries counts as having no extensions.
     */
    public boolean hasExtensions() {
        return extensions != null && !extensions.isEmpty();
    }

    public void setExtensions(Extensions extensions) {
        debug("exts = " + extensions);
        this.extensions = extensions;
    }

    public Extensions getExtensions() {
        return extensions;
    }

    /**
     * Creates the Extensions holder on the first call and adds to it on later calls.
     */
    public void addExtension(Extension extension) {
        debug("ext = " + extension);
        PKIXUtils.verifyNotNull(extension);
        if (extensions == null)
            extensions = new Extensions(extension);
        else
            extensions.add(extension);
    }

    /**
     * Returns null, not an empty list, when no extensions were set.
     */
    public List getDecodedExtensions() throws ExtensionDecodingException {
        if (extensions == null)
            return null;
        else
            return extensions.getDecoded();
    }

    public boolean hasExtension(PolicyOid oid) {
        debug("oid = " + oid);
        return getExtension(oid) != null;
    }

    public Extension getExtension(PolicyOid oid) {
        debug("oid = " + oid);
        if (extensions == null)
            return null;
        else
            return extensions.getExtension(oid);
    }

    /**
     * Collects the string form of each extension OID whose critical flag equals the argument, so
     * passing false gives the non-critical ones. With no extensions the set is empty, and an OID
     * repeated across extensions appears once because the result is a set.
     */
    public Set getCriticalExtensionOids(boolean critical) {
        debug("isCritical = " + critical);
        Set set = new HashSet();
        if (extensions != null) {
            int size = extensions.size();
            Extension ext;
            for (int i = 0; i < size; ++i) {
                ext = (Extension) extensions.get(i);
                if (ext.isCritical() == critical)
                    set.add(ext.getExtnId().toString());
            }
        }
        return set;
    }

    @Override
    public void encode(Asn1Tag asnTag, OutputStream output) throws IOException {
        ASN1Sequence enc = new ASN1Sequence();
        // The version is written only when it differs from v1, under context tag 0, so a v1
        // certificate has no version element.
        if (version != Version.v1)
            enc.add(new TaggedObject2(Asn1Tag.valueOf(0L), version.asInteger()));
        enc.add(serialNumber);
        enc.add(signatureAlgorithm);
        enc.add(issuer);
        enc.add(validity);
        enc.add(subject);
        enc.add(subjectPublicKeyInfo);
        // The unique IDs use implicit tags 1 and 2 and the extensions use explicit tag 3. Each of
        // these is an optional element, and the distinct tags keep them apart when others are
        // absent.
        enc.addOptionalImplicit(Asn1Tag.valueOf(1L), issuerUniqueID);
        enc.addOptionalImplicit(Asn1Tag.valueOf(2L), subjectUniqueID);
        enc.addOptionalExplicit(Asn1Tag.valueOf(3L), extensions);
        enc.encode(asnTag, output);
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder("TBSCertificate");
        buf.append(" [");
        buf.append("version=").append(version).append(", ");
        buf.append("serialNumber=").append(serialNumber).append(", ");
        buf.append("signatureAlgId=").append(signatureAlgorithm).append(", ");
        buf.append("issuer=").append(issuer).append(", ");
        buf.append("validity=").append(validity).append(", ");
        buf.append("subject=").append(subject).append(", ");
        buf.append("spki=").append(subjectPublicKeyInfo).append(", ");
        buf.append("issuerUID=").append(issuerUniqueID).append(", ");
        buf.append("subjectUID=").append(subjectUniqueID).append(", ");
        buf.append("extensions=").append(extensions);
        buf.append("]");
        return buf.toString();
    }
}
