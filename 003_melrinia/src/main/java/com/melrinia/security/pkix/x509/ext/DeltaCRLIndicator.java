package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.AsnInteger;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extension;

/**
 * <p>
 * <code>DeltaCRLIndicator</code> extension implementation.
 * </p>
 * <p>
 * <li> This extension has:</li>
 * 
 * <pre>
 * - OID            = "2.5.29.27"
 * - extensionValue = BaseCRLNumber ::= CRLNumber
 * </pre>
 * 
 */
public class DeltaCRLIndicator extends AbstractExtension {

    /**
     * Extension OID
     */
    public final static PolicyOid OID = new PolicyOid("2.5.29.27");

    /**
     * Base CRL number as an ASN.1 INTEGER; setDeltaValue and the fluent constructor reject null.
     */
    private AsnInteger deltaValue;

    /**
     * Start 'fluent' creation style for this extension
     * 
     * @param deltaValue
     *            initial value
     */
    public DeltaCRLIndicator(AsnInteger deltaValue) {
	super(DeltaCRLIndicator.class);

	debug("deltaValue = " + deltaValue);
	PKIXUtils.verifyNotNull(deltaValue);

	this.deltaValue = deltaValue;
    }

    /**
     * Create instance from encoded value
     * 
     * @param ext
     * @throws DecodingException
     */
    public DeltaCRLIndicator(Extension ext) throws DecodingException {
	super(ext, DeltaCRLIndicator.class, OID);

	// The whole extension value must be one DER INTEGER.
	deltaValue = AsnInteger.decode(ext.getExtnValueBytes());
    }

    /**
     * Set deltaValue
     * 
     * @param deltaValue
     */
    public void setDeltaValue(AsnInteger deltaValue) {
	debug("deltaValue = " + deltaValue);
	PKIXUtils.verifyNotNull(deltaValue);

	this.deltaValue = deltaValue;
    }

    /**
     * Get deltaValue
     * 
     * @return
     */
    public AsnInteger getDeltaValue() {
	return deltaValue;
    }

    /**
     * Get deltaValue as string of bytes (2's complement representation)
     * 
     * @return
     */
    public String getDeltaValueString() {
	// Renders the two's-complement bytes, so a value such as 128 comes out as two bytes, 00 80.
	return PKIXUtils.arrayToString(deltaValue.toByteArray());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Extension toExtension(boolean critical) {
	// Encoded as an INTEGER, the same form the decoding constructor reads back.
	return createExtension(OID, critical, deltaValue.encode());
    }

    @Override
    public int hashCode() {
	final int prime = 31;
	int result = 1;
	result = prime * result
		+ ((deltaValue == null) ? 0 : deltaValue.hashCode());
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
	DeltaCRLIndicator other = (DeltaCRLIndicator) obj;
	if (deltaValue == null) {
	    if (other.deltaValue != null)
		return false;
	} else if (!deltaValue.equals(other.deltaValue))
	    return false;
	return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
	return "DeltaCRLIndicator [deltaValue=" + deltaValue + "]";
    }

}
