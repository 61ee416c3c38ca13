package com.melrinia.security.pkix.x509;

import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.exception.TspException;
import com.melrinia.security.pkix.primitive.Time;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.ext.CrlNumber;
import com.melrinia.security.pkix.x509.ext.CRLNumber;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>
 * When there are no revoked certificates, the revoked certificates list shall
 * be absent unless it is explicitly stated that the syntax shall be present.
 * </p>
 * 
 * <pre>
 * TBSCertList  ::=  SEQUENCE  {
 *         version                 Version OPTIONAL,
 *         
 *         signature               AlgorithmIdentifier,
 *         issuer                  Name,
 *         thisUpdate              Time,
 *         nextUpdate              Time OPTIONAL,
 *         
 *         revokedCertificates     SEQUENCE OF SEQUENCE  {
 *         userCertificate         AsnInteger,
 *         revocationDate          Time,
 *         crlEntryExtensions      Extensions OPTIONAL
 *                     -- if present, version MUST be v2
 *     }  OPTIONAL,
 *     crlExtensions       [0]  EXPLICIT Extensions OPTIONAL
 *                              -- if present, version MUST be v2
 * }
 * </pre>
 */
public class TbsCertList extends PrimitiveBase {

    /**
     * Null means the version field is left out of the encoding; the only other value accepted is
     * v2.
     */
    private Version version;
    private AlgorithmIdentifier signature;
    private X500Name issuer;
    private Time thisUpdate;
    private Time nextUpdate;
    private RevokedCertificates revokedCertificates;
    private Extensions crlExtensions;

    public static final Decoder2 TEMPLATE = new TbsCertListTemplate();

    public TbsCertList(Version version, AlgorithmIdentifier signature, X500Name issuer, Time thisUpdate) {
        super(TbsCertList.class);
        debug("version = " + version + ", signature = " + signature + ", issuer = " + issuer + ", thisUpdate = "
                + thisUpdate);
        // Signature, issuer and thisUpdate are required; version and the remaining fields may be
        // null.
        PKIXUtils.verifyNotNull(signature, issuer, thisUpdate);
        this.version = version;
        this.signature = signature;
        this.issuer = issuer;
        this.thisUpdate = thisUpdate;
        // The fields are assigned before this check, but a throw discards the object, so the
        // assignment has no effect.
        if (version != null) {
            if (version != Version.v2) {
                throw new IllegalArgumentException("Version present, version MUST be v2");
            }
        }

    }

    /**
     * @return the version
     */
    public Version getVersion() {
        return version;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(Version version) {
        debug("version = " + version);
        if (version != null) {
            if (version != Version.v2) {
                throw new IllegalArgumentException("Version present, version MUST be v2");
            }
        }
        this.version = version;
    }

    /**
     * @return the signature
     */
    public AlgorithmIdentifier getSignature() {
        return signature;
    }

    /**
     * @param signature the signature to set
     */
    public void setSignature(AlgorithmIdentifier signature) {
        debug("sigAlg = " + signature);
        PKIXUtils.verifyNotNull(signature);
        this.signature = signature;
    }

    /**
     * @return the issuer
     */
    public X500Name getIssuer() {
        return issuer;
    }

    /**
     * @param issuer the issuer to set
     */
    public void setIssuer(X500Name issuer) {
        debug("issuer = " + issuer);
        PKIXUtils.verifyNotNull(issuer);
        this.issuer = issuer;
    }

    /**
     * @return the thisUpdate
     */
    public Time getThisUpdate() {
        return thisUpdate;
    }

    /**
     * @param thisUpdate the thisUpdate to set
     */
    public void setThisUpdate(Time thisUpdate) {
        debug("thisUpdate = " + thisUpdate);
        PKIXUtils.verifyNotNull(thisUpdate);
        this.thisUpdate = thisUpdate;
    }

    /**
     * @return the nextUpdate
     */
    public Time getNextUpdate() {
        return nextUpdate;
    }

    /**
     * @param nextUpdate the nextUpdate to set
     */
    public void setNextUpdate(Time nextUpdate) {
        debug("nextUpdate = " + nextUpdate);

        this.nextUpdate = nextUpdate;
    }

    /**
     * @return the revokedCertificates
     */
    public RevokedCertificates getRevokedCertificates() {
        return revokedCertificates;
    }

    /**
     * @param revokedCertificates the revokedCertificates to set
     */
    public void setRevokedCertificates(RevokedCertificates revokedCertificates) {
        debug("revokedCertificates = " + revokedCertificates);

        // Entry extensions are only allowed with v2; a list without entry extensions is accepted
        // under any version, including null.
        if (revokedCertificates != null && revokedCertificates.hasCrlEntryExtensions()) {
            if (this.version != Version.v2) {
                throw new IllegalArgumentException("Revoked certificates extensions is present, version MUST be v2");
            }
        }

        this.revokedCertificates = revokedCertificates;
    }

    /**
     * @return the crlExtensions
     */
    public Extensions getCrlExtensions() {
        return crlExtensions;
    }

    /**
     * @param crlExtensions the crlExtensions to set
     */
    public void setCrlExtensions(Extensions crlExtensions) {
        debug("crlExtensions = " + crlExtensions);

        // CRL extensions need version v2; passing null always clears them, whatever the version.
        if (crlExtensions != null && version != Version.v2) {
            throw new IllegalArgumentException("CRL extensions present, version MUST be v2");
        }

        this.crlExtensions = crlExtensions;
    }

    /**
     * This field MAY only be present in version 2
     * 
     * @return CRL number
     */
    public AsnInteger getCrlNumber() throws TspException {
        if (crlExtensions != null) {
            final Extension crlNumber = crlExtensions.findExtension(CrlNumber.oid);
            if (crlNumber != null) {
                return ((CRLNumber) crlNumber.decodeValue()).getNumber();
            }
        }
        return null;
    }

    public int getRevokedCount() {
        // An absent list counts as zero entries.
        if (revokedCertificates == null) {
            return 0;
        }
        return revokedCertificates.size();
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException {

        final ASN1Sequence encoder = new ASN1Sequence();
        // Version is written only when present, matching its OPTIONAL place at the head of the
        // sequence.
        if (version != null) {
            encoder.add(version.toAsn1Integer());
        }
        encoder.add(signature);
        encoder.add(issuer);
        encoder.add(thisUpdate);
        encoder.addOptional(nextUpdate);
        encoder.addOptional(revokedCertificates);
        // CRL extensions are wrapped in explicit context tag 0, as the schema requires.
        encoder.addTagged(Asn1Tag.valueOf(0), crlExtensions );
        encoder.encode(tag, out);
    }

    @Override
    public String toString() {
        return "TBSCertList [version=" + version + ", signature=" + signature + ", issuer=" + issuer + ", thisUpdate="
                + thisUpdate + ", nextUpdate=" + nextUpdate + ", revokedCertificates=" + revokedCertificates
                + ", crlExtensions=" + crlExtensions + "]";
    }

}
