package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.SequenceParser;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extension;

/**
 * <p>
 * <code>ExtendedKeyUsage</code> extension implementation.
 * </p>
 * <p>
 * <li> This extension has:</li>
 * 
 * <pre>
 * - OID            = "2.5.29.37"
 * - extensionValue = ExtKeyUsageSyntax ::= SEQUENCE SIZE (1..MAX) OF KeyPurposeId
 * </pre>
 * 
 */
public class ExtendedKeyUsage extends AbstractExtension {

    /**
     * Extension OID
     */
    public final static PolicyOid OID = new PolicyOid("2.5.29.37");

    /**
     * Ordered KeyPurposeId OIDs; removeKeyPurposeId never drops the last one.
     */
    private final ASN1Sequence keyPurposeIds;

    /**
     * Each element of the SEQUENCE is decoded with the PolicyOid template.
     */
    private static final SequenceParser templateId = ASN1Sequence.newParser(
	    PolicyOid.DECODER);

    /**
     * Create instance from encoded value
     * 
     * @param ext
     */
    public ExtendedKeyUsage(Extension ext) throws DecodingException {
	super(ext, ExtendedKeyUsage.class, OID);

	// DecodingException passes straight to the caller, and no wrapping is done here.
	keyPurposeIds = ASN1Sequence.decode(templateId,
		ext.getExtnValueBytes());
    }

    /**
     * Start 'fluent' creation style for this extension
     * 
     * @param keyPurposeId
     *            initial value
     */
    public ExtendedKeyUsage(PolicyOid keyPurposeId) {
	super(ExtendedKeyUsage.class);

	debug("keyPurposeId = " + keyPurposeId);
	PKIXUtils.verifyNotNull(keyPurposeId);

	// Starts with exactly one OID, so the SIZE (1..MAX) lower bound holds from the start.
	keyPurposeIds = new ASN1Sequence();
	keyPurposeIds.add(keyPurposeId);

    }

    /**
     * Add new KeyPurposeId
     * 
     * @param keyPurposeId
     */
    public void addKeyPurposeId(PolicyOid keyPurposeId) {
	debug("keyPurposeId = " + keyPurposeId);
	PKIXUtils.verifyNotNull(keyPurposeId);

	keyPurposeIds.add(keyPurposeId);
    }

    /**
     * Get KeyPurposeId at specified INDEX
     * 
     * @param idx
     * @return
     */
    public PolicyOid getKeyPurposeId(int idx) {
	debug("index=" + idx);

	return (PolicyOid) keyPurposeIds.get(idx);
    }

    /**
     * Replace KeyPurposeId at specified INDEX
     * 
     * @param keyPurposeId
     * @param idx
     */
    public void setKeyPurposeId(PolicyOid keyPurposeId, int idx) {
	debug("keyPurposeId=" + keyPurposeId + ", index=" + idx);

	// Unlike addKeyPurposeId, the argument here is not checked for null before it is stored.
	keyPurposeIds.set(keyPurposeId, idx);
    }

    /**
     * Remove KeyPurposeId at specified INDEX
     * 
     * @param index
     */
    public void removeKeyPurposeId(int index) {
	debug("index=" + index);

	// Refuses to remove the only OID; with size 1 this throws no matter what index is given.
	if (keyPurposeIds.size() == 1) {
	    throw new IllegalStateException("Must contain at least 1 element");
	}

	keyPurposeIds.remove(index);
    }

    /**
     * Number of KeyPurposeId's contained
     * 
     * @return
     */
    public int size() {
	return keyPurposeIds.size();
    }

    /**
     * @inheritDoc
     */
    @Override
    public Extension toExtension(boolean critical) {
	return createExtension(OID, critical, keyPurposeIds.encode());
    }

    @Override
    public int hashCode() {
	final int prime = 31;
	int result = 1;
	result = prime * result
		+ ((keyPurposeIds == null) ? 0 : keyPurposeIds.hashCode());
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
	ExtendedKeyUsage other = (ExtendedKeyUsage) obj;
	if (keyPurposeIds == null) {
	    if (other.keyPurposeIds != null)
		return false;
	} else if (!keyPurposeIds.equals(other.keyPurposeIds))
	    return false;
	return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
	return "ExtKeyUsage [keyPurposeIds=" + keyPurposeIds + "]";
    }

}
