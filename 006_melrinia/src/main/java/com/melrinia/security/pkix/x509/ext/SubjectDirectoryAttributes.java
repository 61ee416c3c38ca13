package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.security.asn1.Asn1TypeTemplate;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.Attribute;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extension;

/**
 * The SEQUENCE of Attribute values is kept in one ASN1Sequence that is edited in place and encoded
 * again on each getExtension call.
 */
public class SubjectDirectoryAttributes extends ExtensionBase {

    public static final PolicyOid OID = new PolicyOid("2.5.29.9");

    /**
     * Every element of the decoded SEQUENCE is parsed with Attribute.TEMPLATE, which lets
     * getAttribute cast entries to Attribute.
     */
    private static final Asn1TypeTemplate template = ASN1Sequence.newParser(Attribute.TEMPLATE);

    private final ASN1Sequence attributes;

    public SubjectDirectoryAttributes(Extension extension) throws PKIXException {
        super(extension, SubjectDirectoryAttributes.class, OID);
        try {
            this.attributes = ASN1Sequence.decode(template , extension.getExtnValueBytes());
        } catch (DecodingException e) {
            // The DecodingException is kept as the cause; the leading argument is passed as given.
            throw new PKIXException(2, e);
        }

    }

    public SubjectDirectoryAttributes(Attribute initial) {
        super(SubjectDirectoryAttributes.class);
        debug("initial = " + initial);
        PKIXUtils.verifyNotNull(initial);
        this.attributes = new ASN1Sequence();
        this.attributes.add(initial);
    }

    public void addAttribute(Attribute attr) {
        debug("attr = " + attr);
        // The null check runs before the list is touched, so a rejected attribute leaves the list
        // unchanged.
        PKIXUtils.verifyNotNull(attr);
        this.attributes.add(attr);
    }

    /**
     * The index is passed straight through to the encoder; out-of-range handling is left to
     * ASN1Sequence.get.
     */
    public Attribute getAttribute(int INDEX) {
        debug("INDEX = " + INDEX);
        return (Attribute) this.attributes.get(INDEX);
    }

    public void insertAttribute(Attribute attr, int index) {
        debug("attr = " + attr + ", index = " + index);
        PKIXUtils.verifyNotNull(attr);
        // Index meaning is that of ASN1Sequence.insert; for example, index 0 is the head of the
        // list.
        this.attributes.insert(attr, index);
    }

    public void removeAttribute(int INDEX) {
        debug("INDEX = " + INDEX);
        // Removal is refused while exactly one element remains. With two attributes, removing
        // index 0 leaves one, and a further removal throws IllegalStateException.
        if(this.attributes.size() == 1)
            throw new IllegalStateException("Must contain at least 1 element");
        this.attributes.remove(INDEX);
    }

    public int attributeCount() {
        return this.attributes.size();
    }

    /* {@inheritDoc} */
    @Override
    public Extension getExtension(boolean critical) {
        // The list is encoded again on each call, so the result reflects every edit made so far.
        return buildExtension(OID , critical , attributes.encode());
    }

    /* {@inheritDoc} */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (attributes == null ? 0 : attributes.hashCode());
        return result;
    }

    /* {@inheritDoc} */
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

    /* {@inheritDoc} */
    @Override
    public String toString() {
        return "SubjectDirectoryAttributes [attrs=" + attributes + "]";
    }
}
