package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.SequenceParser;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.Attribute;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extension;

/**
 * <p> <code> SubjectDirectoryAttributes </code> extension implementation.</p>
 * <p> <li> This extension has: </li>
 * <pre> - OID            = "2.5.29.9" </pre>
 * <pre> - extensionValue = SubjectDirAttributes ::= SEQUENCE SIZE (1..MAX) OF Attribute </pre>
 *
 */
public class SubjectDirectoryAttributes extends AbstractExtension {

    /**
     * Extension OID
     */
    public static final PolicyOid OID = new PolicyOid("2.5.29.9");

    /**
     * Holds the attributes in order; the fluent constructor puts one in, and removeAttribute
     * refuses to drop the last one.
     */
    private final ASN1Sequence attributes;

    /**
     * Decodes the value as a SEQUENCE whose elements follow the Attribute template.
     */
    private static final SequenceParser templateId = ASN1Sequence.newParser(
	    Attribute.TEMPLATE);

    /**
     * Create instance from encoded value
     * 
     * @param ext
     */
    public SubjectDirectoryAttributes(Extension ext) throws PKIXException {
	super(ext, SubjectDirectoryAttributes.class, OID);

	try {
	    // Decoding errors are rethrown as PKIXException with code 2, so this constructor only
	    // declares PKIXException, unlike the other decoding constructors here.
	    attributes = ASN1Sequence.decode(templateId,
		    ext.getExtnValueBytes());
	} catch (DecodingException e) {
	    throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
	}
    }

    /**
     * Start 'fluent' creation style for this extension
     * 
     * @param attr
     *            initial value
     */
    public SubjectDirectoryAttributes(Attribute attr) {
	super(SubjectDirectoryAttributes.class);

	debug("initial = " + attr);
	PKIXUtils.verifyNotNull(attr);

	// Starts with exactly one attribute, which meets the SIZE (1..MAX) lower bound from the start.
	attributes = new ASN1Sequence();
	attributes.add(attr);

    }

    /**
     * Add new attribute
     * 
     * @param attr
     */
    public void addAttribute(Attribute attr) {
	debug("attr = " + attr);
	PKIXUtils.verifyNotNull(attr);

	attributes.add(attr);
    }

    /**
     * Get attribute at specified INDEX
     * 
     * @param idx
     * @return
     */
    public Attribute getAttribute(int idx) {
	debug("INDEX = " + idx);
	// The cast holds for elements added through this class, which only accepts Attribute.
	return (Attribute) attributes.get(idx);
    }

    /**
     * Replace attribute at specified INDEX
     * 
     * @param attr
     * @param idx
     */
    public void setAttribute(Attribute attr, int idx) {
	debug("attr = " + attr + ", index = " + idx);
	PKIXUtils.verifyNotNull(attr);

	attributes.set(attr, idx);
    }

    /**
     * Remove attribute at specified INDEX
     * 
     * @param idx
     */
    public void removeAttribute(int idx) {
	debug("INDEX = " + idx);

	// Refuses to shrink the list below one element, keeping SIZE (1..MAX); the check comes before
	// the index is looked at, so on a one-element list even a bad index gives
	// IllegalStateException.
	if (attributes.size() == 1) {
	    throw new IllegalStateException("Must contain at least 1 element");
	}

	attributes.remove(idx);
    }

    /**
     * Number of attributes contained
     * 
     * @return
     */
    public int size() {
	return attributes.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Extension toExtension(boolean critical) {
	return createExtension(OID, critical, attributes.encode());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
	final int prime = 31;
	int result = 1;
	result = prime * result
		+ ((attributes == null) ? 0 : attributes.hashCode());
	return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
	if (this == obj)
	    return true;
	if (obj == null)
	    return false;
	if (getClass() != obj.getClass())
	    return false;
	SubjectDirectoryAttributes other = (SubjectDirectoryAttributes) obj;
	if (attributes == null) {
	    if (other.attributes != null)
		return false;
	} else if (!attributes.equals(other.attributes))
	    return false;
	return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
	return "SubjectDirectoryAttributes [attrs=" + attributes + "]";
    }

}
