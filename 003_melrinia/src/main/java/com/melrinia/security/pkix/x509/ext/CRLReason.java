package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.ASN1Enumerated;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extension;

/**
 * <p>
 * <code>CRLReason</code> extension implementation.
 * </p>
 * <p>
 * <li> This extension has:</li>
 * 
 * <pre>
 * - OID            = "2.5.29.21"
 * - extensionValue = CRLReason ::= ENUMERATED 
 * </pre>
 * 
 */
public class CRLReason extends AbstractExtension {

    /**
     * Extension OID
     */
    public final static PolicyOid OID = new PolicyOid("2.5.29.21");

    /**
     * Not final, since setReason replaces it; both setReason and the fluent constructor reject
     * null.
     */
    private CRLReasonKey reason;

    /**
     * Start 'fluent' creation style for this extension
     * 
     * @param reason
     *            initial value
     */
    public CRLReason(CRLReasonKey reason) {
	super(CRLReason.class);

	debug("reason = " + reason);
	PKIXUtils.verifyNotNull(reason);

	this.reason = reason;
    }

    /**
     * Create instance from encoded value
     * 
     * @param ext
     * @throws DecodingException
     */
    public CRLReason(Extension ext) throws DecodingException {
	super(ext, CRLReason.class, OID);

	// The value is decoded as an ENUMERATED and mapped to a CRLReasonKey; how unknown codes are
	// handled is up to fromEnumerated.
	reason = CRLReasonKey.fromASN1Enumerated(ASN1Enumerated.decode(ext
		.getExtnValueBytes()));
    }

    /**
     * Set reason
     * 
     * @param reason
     */
    public void setReason(CRLReasonKey reason) {
	debug("reason = " + reason);
	PKIXUtils.verifyNotNull(reason);

	this.reason = reason;
    }

    /**
     * Get reason
     * 
     * @return
     */
    public CRLReasonKey getReason() {
	return reason;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Extension toExtension(boolean critical) {
	// Encodes the key back to an ENUMERATED, which is the reverse of the decoding constructor.
	return createExtension(OID, critical,
		reason.toASN1Enumerated().encode());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
	return "CRLReason [reason=" + reason + "]";
    }

}
