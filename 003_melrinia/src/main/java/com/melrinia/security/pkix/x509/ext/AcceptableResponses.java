package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extension;

/**<p>
 * Contains acceptable OCSP response types as OID's.
 * </p>
 * <p>
 * <li> This extension has: </li>
 * <pre>
 * - OID            = "1.3.6.1.5.5.7.48.1.4"
 * - extensionValue = AcceptableResponses ::= SEQUENCE OF OBJECT IDENTIFIER
 * </pre>
 *
 */
public class AcceptableResponses extends AbstractExtension {

    /**
     * Extension OID
     */
    public final static PolicyOid OID
    = new PolicyOid("1.3.6.1.5.5.7.48.1.4");

    /**
     * OIDs of acceptable OCSP response types; the list may become empty through clear or
     * removeType.
     */
    private final ASN1Sequence types;

    /**
     * Each element of the SEQUENCE OF is decoded with the PolicyOid template.
     */
    private static final Decoder2 templateId
    = ASN1Sequence.newParser(PolicyOid.DECODER);

    /**
     * Create instance from encoded value
     * @param ext
     * @throws DecodingException
     */
    public AcceptableResponses(Extension ext)
    throws DecodingException {
	super(ext, AcceptableResponses.class, OID);
	types = ASN1Sequence.decode(templateId, ext.getExtnValueBytes());
    }

    /**
     * Start 'fluent' creation style for this extension
     * @param type initial value
     */
    public AcceptableResponses(PolicyOid type) {
	super(AcceptableResponses.class);

	debug("OID = "+ type);
	PKIXUtils.verifyNotNull(type);

	types = new ASN1Sequence();
	types.add(type);
    }

    /**
     * Add new response type, specified by OID
     * @param oid response type
     */
    public void addType(PolicyOid oid) {
	debug("OID = "+ oid);
	PKIXUtils.verifyNotNull(oid);

	types.add(oid);
    }

    /**
     * Get response type OID at specified INDEX
     * @param idx
     * @return
     */
    public TaggedEncodable getType(int idx) {
	debug("INDEX = "+ idx);

	// Returns the general element type with no cast to PolicyOid.
	return types.get(idx);
    }

    /**
     * Replace type OID at specified INDEX
     * @param oid
     * @param idx
     */
    public void setType(PolicyOid oid, int idx) {
	debug("OID = "+ oid + ", INDEX = " + idx);
	PKIXUtils.verifyNotNull(oid);

	types.set(oid, idx);
    }

    /**
     * Remove all types 
     */
    public void clear() {
	// Leaves the list empty, which SEQUENCE OF allows; there is no minimum-size check.
	types.clear();
    }

    /**
     * Remove type OID at specified INDEX
     * @param idx
     */
    public void removeType(int idx) {
	debug("INDEX = "+ idx);

	// There is no check that keeps at least one element.
	types.remove(idx);
    }

    /**
     * Number of types contained
     * 
     * @return
     */
    public int size() {
	return types.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Extension toExtension(boolean critical) {
	return createExtension(OID, critical, types.encode());
    }

    @Override
    public int hashCode() {
	final int prime = 31;
	int result = 1;
	result = prime * result + ((types == null) ? 0 : types.hashCode());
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
	AcceptableResponses other = (AcceptableResponses) obj;
	if (types == null) {
	    if (other.types != null)
		return false;
	} else if (!types.equals(other.types))
	    return false;
	return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
	return "AcceptableResponses [types=" + types + "]";
    }

}
