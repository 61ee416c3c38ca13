/*
 * Holds the to-be-signed part of a certificate revocation list, as in the grammar above, and
 * encodes it as an ASN.1 SEQUENCE. The constructor takes the required signature, issuer and
 * thisUpdate plus an optional version, and the remaining fields are set afterwards through
 * setters. The setters enforce the grammar's version rules when each value is set: a version, if
 * given, must be v2. CRL extensions, and revoked entries that carry entry extensions, need v2
 * already in place, so setVersion must come before setCrlExtensions and setRevokedCertificates.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.Decoder2;
import com.melrinia.security.pkix.exception.TspException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.primitive.Time;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Grammar:
 * <pre>
 * TBSCertList  ::=  SEQUENCE  {
 *      version                 Version OPTIONAL,
 *                                   -- if present, MUST be v2
 *      signature               AlgorithmIdentifier,
 *      issuer                  Name,
 *      thisUpdate              Time,
 *      nextUpdate              Time OPTIONAL,
 *      revokedCertificates     SEQUENCE OF SEQUENCE  {
 *           userCertificate         CertificateSerialNumber,
 *           revocationDate          Time,
 *           crlExtensions           Extensions OPTIONAL } OPTIONAL,
 *      crlExtensions           [0]  EXPLICIT Extensions OPTIONAL }
 *                                    -- if present, MUST be v2
 * </pre>
 */
public class TBSCertList extends PrimitiveBase {

    /**
     * Null means the version field is left out on encoding; otherwise it is v2, as checked in the
     * constructor and in setVersion.
     */
    private Version version;
    private AlgorithmIdentifier signature;
    private Name issuer;
    private Time thisUpdate;
    /**
     * nextUpdate, revokedCertificates and crlExtensions may stay null; encode hands them to
     * addOptional and addExplicitOptional rather than add.
     */
    private Time nextUpdate;
    private RevokedCertificates revokedCertificates;
    private Extensions crlExtensions;

    public static final Decoder2 DECODER = new TBSCertificateDecoder();


    public TBSCertList(Version version, AlgorithmIdentifier signature,
                       Name issuer, Time thisUpdate) {
        super(TBSCertList.class);
        debug("version = " + version +
                ", signature = " + signature +
                ", issuer = " + issuer +
                ", thisUpdate = " + thisUpdate);
        // Required fields are checked before assignment. The version is checked only after the
        // fields are set, but a wrong version still makes the constructor throw.
        PKIXUtils.verifyNotNull(signature, issuer, thisUpdate);

        this.version = version;
        this.signature = signature;
        this.issuer = issuer;
        this.thisUpdate = thisUpdate;
        if (version != null && version != Version.v2)
            throw new IllegalArgumentException("Version present, version MUST be v2");
    }

    public Version getVersion() {
        return version;
    }

    /**
     * Null clears the version, and any non-null value other than v2 is rejected. Extensions that
     * are already set are not rechecked here.
     */
    public void setVersion(Version ver) {
        debug("version = " + ver);
        if (ver != null && ver != Version.v2)
            throw new IllegalArgumentException("Version present, version MUST be v2");
        this.version = ver;
    }

    public AlgorithmIdentifier getSignature() {
        return signature;
    }

    public void setSignature(AlgorithmIdentifier alg) {
        debug("sigAlg = " + alg);
        PKIXUtils.verifyNotNull(alg);
        this.signature = alg;
    }

    public Name getIssuer() {
        return issuer;
    }

    public void setIssuer(Name issuer) {
        debug("issuer = " + issuer);
        PKIXUtils.verifyNotNull(issuer);
        this.issuer = issuer;
    }

    public Time getThisUpdate() {
        return thisUpdate;
    }

    public void setThisUpdate(Time time) {
        debug("thisUpdate = " + time);
        PKIXUtils.verifyNotNull(time);
        this.thisUpdate = time;
    }

    public Time getNextUpdate() {
        return nextUpdate;
    }

    public void setNextUpdate(Time nextUpdate) {
        debug("nextUpdate = " + nextUpdate);
        this.nextUpdate = nextUpdate;
    }

    public RevokedCertificates getRevokedCertificates() {
        return revokedCertificates;
    }

    public void setRevokedCertificates(RevokedCertificates revokedCertificates) {
        debug("revokedCertificates = " + revokedCertificates);
        // Only entries with entry extensions need v2. For example, a list whose entries have none
        // is accepted even when the version is null.
        if (revokedCertificates != null &&
                revokedCertificates.hasCrlEntryExtensions() && version != Version.v2)
            throw new IllegalArgumentException("Revoked certificates extensions is present, version MUST be v2");
        this.revokedCertificates = revokedCertificates;
    }

    public Extensions getCrlExtensions() {
        return crlExtensions;
    }

    public void setCrlExtensions(Extensions crlExtensions) {
        debug("crlExtensions = " + crlExtensions);
        // Any non-null Extensions object, even one with no entries, requires version v2 to be set
        // already.
        if (crlExtensions != null && version != Version.v2)
            throw new IllegalArgumentException("CRL extensions present, version MUST be v2");
        this.crlExtensions = crlExtensions;
    }

    /**
     * Returns the CRL number extension in the CRL.
     *
     * @return the CRL number, or null if not present.
     */
    public AsnInteger getIssuingDistributionPoint() throws TspException {
        // Looks up the extension stored under CRLNumber.oid, decodes its value, casts it to
        // CRLNumber and returns that number. It returns null when there are no CRL extensions or
        // none matches; decodeValue may throw TspException.
        if (crlExtensions != null) {
            Extension ext = crlExtensions.findExtension(com.melrinia.security.pkix.x509.ext.CRLNumber.oid);
            if (ext != null) {
                com.melrinia.security.pkix.x509.ext.CRLNumber crlNumber = (com.melrinia.security.pkix.x509.ext.CRLNumber) ext.decodeValue();
                return crlNumber.getNumber();
            }
        }
        return null;
    }

    public int getRevokedCertificateCount() {
        // A null list counts as zero entries, so callers need not check for null before counting.
        if (revokedCertificates == null) {
            return 0;
        }

        return revokedCertificates.size();
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException {
        ASN1Sequence seq = new ASN1Sequence();
        // Fields are added in grammar order. The version is written as a bare integer only when it
        // is set, so with a null version the sequence starts with signature, then issuer and
        // thisUpdate.
        if (version != null) {
            seq.add(version.toAsn1Integer());
        }
        seq.add(signature);
        seq.add(issuer);
        seq.add(thisUpdate);
        seq.addOptional(nextUpdate);
        seq.addOptional(revokedCertificates);
        // CRL extensions go inside an explicit context tag [0], unlike the untagged optional
        // fields above.
        seq.addExplicitOptional(Asn1Tag.valueOf(0L), crlExtensions);
        seq.encode(tag, out);
    }

    @Override
    public String toString() {
        return "TBSCertList [version=" + version +
                ", signature=" + signature +
                ", issuer=" + issuer +
                ", thisUpdate=" + thisUpdate +
                ", nextUpdate=" + nextUpdate +
                ", revokedCertificates=" + revokedCertificates +
                ", crlExtensions=" + crlExtensions + "]";
    }
}
