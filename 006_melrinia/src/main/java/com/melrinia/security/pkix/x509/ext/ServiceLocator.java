/*
 * Models the ServiceLocator value with OID 1.3.6.1.5.5.7.48.1.7: an issuer name plus a list of
 * AccessDescription locators. One constructor starts from a non-null issuer and an empty locator
 * list. The other decodes both fields from the extension value bytes using a two-entry template.
 * The locator methods edit one ASN1Sequence in place. getExtension encodes the issuer followed by
 * the list, adding the list only when it has entries. equals and hashCode compare both issuer and
 * locator list.
 */
package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TagTypeMap;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AccessDescription;
import com.melrinia.security.pkix.x509.Extension;
import com.melrinia.security.pkix.x509.X500Name;

/**
 * 
 * {@code ServiceLocator ::= SEQUENCE {
 *                     issuer            Name,
 *                     locator           AuthorityInfoAccessSyntax
 *                 }
 * }
 * 
 */
public class ServiceLocator extends ExtensionBase {

    private static final TagTypeMap template;

    public static final PolicyOid OID = new PolicyOid("1.3.6.1.5.5.7.48.1.7");

    static {
        // Entry 0 is the required issuer name; entry 1 is optional and parsed as a sequence of
        // AccessDescription.TEMPLATE elements, so decoder.get(1) is null when the locator list is
        // absent.
        template = new TagTypeMap();
        template.add(X500Name.DECODER);

        template.addOptional(ASN1Sequence.newParser(AccessDescription.TEMPLATE));
    }

    private X500Name issuer;

    /**
     * Starts as an empty list rather than null, so addLocator and insertLocator work on an object
     * built from an issuer alone. The decoding constructor replaces it only when a list was
     * present.
     */
    private ASN1Sequence locator = new ASN1Sequence();

    public ServiceLocator(X500Name issuer) {
        super(ServiceLocator.class);
        debug("issuer = " + issuer);
        PKIXUtils.verifyNotNull(issuer);
        this.issuer = issuer;
    }

    /**
     * Decoding errors propagate as DecodingException without being wrapped, unlike the other
     * extensions.
     */
    public ServiceLocator(Extension extension) throws DecodingException {
        super(extension, ServiceLocator.class, OID);
        ASN1Sequence decoder = ASN1Sequence.decode(template , extension.getExtnValueBytes());
        // The issuer comes from entry 0 of the template.
        this.issuer = (X500Name) decoder.get(0);
        // If the optional locator list was absent, the empty list is kept.
        if (decoder.get(1) != null) {
            this.locator = (ASN1Sequence) decoder.get(1);
        }
    }

    /**
     * Returns issuer.
     * 
     * @return Returns the issuer.
     */
    public X500Name getIssuer() {
        return this.issuer;
    }

    /**
     * Sets issuer.
     * 
     * @param issuer the issuer
     * @exception NullPointerException if issuer is {@code null}
     */
    public void setIssuer(X500Name issuer) {
        debug("issuer = " + issuer);
        PKIXUtils.verifyNotNull(issuer);
        this.issuer = issuer;
    }

    /**
     * Get, insert and remove pass their index straight to ASN1Sequence, so index meaning and
     * out-of-range handling are those of that class.
     */
    public void addLocator(AccessDescription location) {
        this.locator.add(location);
    }

    public AccessDescription getLocator(int INDEX) {
        return (AccessDescription) this.locator.get(INDEX);
    }

    public void insertLocator(AccessDescription location, int index) {
        this.locator.insert(location, index);
    }

    public void removeLocator(int INDEX) {
        this.locator.remove(INDEX);
    }

    /**
     * After clearing, getExtension leaves the empty list out, so the encoded value holds only the
     * issuer.
     */
    public void clearLocators() {
        this.locator.clear();
    }

    public int locatorCount() {
        return this.locator.size();
    }

    /* {@inheritDoc} */
    @Override
    public Extension getExtension(boolean critical) {
        ASN1Sequence encoder = new ASN1Sequence();
        // The issuer is always written first, matching entry 0 of the decoding template, so the
        // output can be read back by the decoding constructor.
        encoder.add(this.issuer);
        // A null or empty locator list is left out of the encoding; decoding the result gives an
        // empty list again.
        if (this.locator != null && this.locator.size() > 0) {
            encoder.add(this.locator);
        }
        return buildExtension(OID , critical , encoder.encode());
    }

    /* {@inheritDoc} */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (this.issuer == null ? 0 : this.issuer.hashCode());
        result = prime * result + (this.locator == null ? 0 : this.locator.hashCode());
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
        ServiceLocator other = (ServiceLocator) obj;
        // Issuer and locator are compared separately, each treating two nulls as equal and one
        // null as unequal.
        if (this.issuer == null) {
            if (other.issuer != null)
                return false;
        } else if (!this.issuer.equals(other.issuer))
            return false;
        if (this.locator == null) {
            if (other.locator != null)
                return false;
        } else if (!this.locator.equals(other.locator))
            return false;
        return true;
    }

    /* {@inheritDoc} */
    @Override
    public String toString() {
        return "ServiceLocator [issuer=" + this.issuer + ", locator=" + this.locator + "]";
    }
}
