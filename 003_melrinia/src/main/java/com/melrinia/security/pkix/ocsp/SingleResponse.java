package com.melrinia.security.pkix.ocsp;

import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.x509.Extensions;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.DateValue;
import com.melrinia.util.Decoder2;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The SingleResponse is validity confirmation response for a single certificate.
 *
 */
public class SingleResponse extends PrimitiveBase {
    /**
     * Required field; the constructor and setter both reject null, so encode always has a certID
     * to write.
     */
    private CertID certID;
    /**
     * Required field; null is rejected by the constructor and by setCertStatus.
     */
    private CertStatus certStatus;
    /**
     * Required field; null is rejected by the constructor and by setThisUpdate.
     */
    private DateValue thisUpdate;
    /**
     * Optional field. It stays null until setNextUpdate is called, and the setter accepts null to
     * clear it.
     */
    private DateValue nextUpdate;
    /**
     * Optional field with no null check. Like nextUpdate, it starts as null.
     */
    private Extensions extensions;

    /**
     * Creates a new instance of {@link SingleResponse}.
     * @param certID   the identifier of the certificate with validity checked.
     * @param status   the status of the certificate.
     * @param thisUpdate the date/time the status was generated.
     */
    public SingleResponse(CertID certID, CertStatus status,
            DateValue thisUpdate) {
        super(SingleResponse.class);
        debug("certID = " + certID + ", certStatus = " + status
                + ", thisUpdate = " + thisUpdate);
        // Every required argument is checked before any field is assigned, so a failed check
        // leaves no half-built instance behind.
        PKIXUtils.verifyNotNull(certID, status, thisUpdate);
        
        this.certID = certID;
        this.certStatus = status;
        this.thisUpdate = thisUpdate;
    }

    /**
     * Gets the certificate identifier.
     * @return the identifier of the certificate.
     */
    public CertID getCertID() {
        return certID;
    }

    /**
     * Sets the certificate identifier.
     * @param certID the identifier of the certificate.
     */
    public void setCertID(CertID certID) {
        debug("certID = " + certID);
        PKIXUtils.verifyNotNull(certID);
        
        this.certID = certID;
    }

    /**
     * Gets the certificate status.
     * @return the status of the certificate.
     */
    public CertStatus getCertStatus() {
        return certStatus;
    }

    /**
     * Sets the certificate status.
     * @param certStatus the status of the certificate.
     */
    public void setCertStatus(CertStatus certStatus) {
        debug("certStatus = " + certStatus);
        PKIXUtils.verifyNotNull(certStatus);
        
        this.certStatus = certStatus;
    }

    /**
     * Gets the time of the single response generation.
     * @return the date/time the status was generated.
     */
    public DateValue getThisUpdate() {
        return thisUpdate;
    }

    /**
     * Sets the time of the single response generation.
     * @param thisUpdate the date/time the status was generated.
     */
    public void setThisUpdate(DateValue thisUpdate) {
        debug("thisUpdate = " + thisUpdate);
        PKIXUtils.verifyNotNull(thisUpdate);
        
        this.thisUpdate = thisUpdate;
    }

    /**
     * Gets the time of the next status update.
     * @return the date/time the status will be updated or {@code null} if
     * it is not set.
     */
    public DateValue getNextUpdate() {
        return nextUpdate;
    }

    /**
     * Sets the time of the next status update.
     * @param nextUpdate the date/time the status will be updated.
     */
    public void setNextUpdate(DateValue nextUpdate) {
        // This setter has no null check because nextUpdate is optional.
        debug("nextUpdate = " + nextUpdate);
        
        this.nextUpdate = nextUpdate;
    }

    /**
     * Gets the extensions.
     * @return the extensions of this single response.
     */
    public Extensions getExtensions() {
        return extensions;
    }

    /**
     * Sets the extensions.
     * @param extensions the extensions of this single response.
     */
    public void setExtensions(Extensions extensions) {
        // This setter has no null check because extensions are optional.
        debug("extensions = " + extensions);
        
        this.extensions = extensions;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void encode(Asn1Tag tag, OutputStream out)
            throws IOException {
        // The element order is fixed: certID, certStatus, thisUpdate, then the optional [0]
        // nextUpdate and [1] extensions. A decoder that reads by position depends on this order.
        ASN1Sequence seq = new ASN1Sequence();
        seq.add(certID);
        seq.add(certStatus);
        seq.add(thisUpdate);
        // Context tag 0 marks nextUpdate apart from the untagged elements before it; both
        // optional fields are EXPLICIT, as the decoder reads them.
        seq.addExplicitOptional(Asn1Tag.valueOf(0L), nextUpdate);
        seq.addExplicitOptional(Asn1Tag.valueOf(1L), extensions);
        seq.encode(tag, out);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SingleResponse [certID=");
        sb.append(certID);
        sb.append(", certStatus=");
        sb.append(certStatus);
        sb.append(", thisUpdate=");
        sb.append(thisUpdate);
        sb.append(", nextUpdate=");
        sb.append(nextUpdate);
        sb.append(", extensions=");
        sb.append(extensions);
        sb.append("]");
        return sb.toString();
    }

    /**
     * The SingleResponse decoder.
     */
    public static final Decoder2 TEMPLATE = new SingleResponseDecoder();
    
}
