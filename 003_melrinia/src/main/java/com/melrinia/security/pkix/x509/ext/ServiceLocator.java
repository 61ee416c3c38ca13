/*
 * Models the service locator extension (OID 1.3.6.1.5.5.7.48.1.7): a required issuer Name plus an
 * optional list of AccessDescription locators. The positional type map drives decoding of an
 * extension value into those two fields, the locator methods edit the list in place, and
 * toExtension writes both back out. The locator list is never set to null here: it starts empty,
 * is replaced only by a non-null decoded list, and is otherwise changed through add, insert,
 * remove and clear.
 */
package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TagTypeMap;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AccessDescription;
import com.melrinia.security.pkix.x509.Extension;
import com.melrinia.security.pkix.x509.Name;

public class ServiceLocator extends AbstractExtension {

    public static final PolicyOid OID = new PolicyOid("1.3.6.1.5.5.7.48.1.7");

    private Name issuer;
    /**
     * Starts empty, so the locator methods work on an instance built from a name alone.
     */
    private ASN1Sequence locators = new ASN1Sequence();

    // ServiceLocator ::= SEQUENCE {
    // issuer Name,
    // locator AuthorityInfoAccessSyntax OPTIONAL }

    private static final TagTypeMap typeMap = new TagTypeMap();
    static {
        // Elements are matched by position with no tags: first a Name, then an optional sequence
        // whose items are each read with the AccessDescription decoder.
        typeMap.add(Name.DECODER);
        typeMap.addOptional(ASN1Sequence.newParser(AccessDescription.DECODER));
    }

    public ServiceLocator(Name issuer) {
        super(ServiceLocator.class);
        debug("issuer = " + issuer);
        PKIXUtils.verifyNotNull(issuer);
        this.issuer = issuer;
    }

    public ServiceLocator(Extension extension) throws DecodingException {
        super(extension, ServiceLocator.class, OID);
        ASN1Sequence seq = ASN1Sequence.decode(typeMap, extension.getExtnValueBytes());
        // Slot 0 is the required issuer.
        this.issuer = (Name) seq.get(0);
        // When the optional list is absent from the encoding, the empty list is kept.
        ASN1Sequence decoded = (ASN1Sequence) seq.get(1);
        if (decoded != null) {
            this.locators = decoded;
        }
    }

    public Name getIssuer() {
        return this.issuer;
    }

    public void setIssuer(Name issuer) {
        debug("issuer = " + issuer);
        PKIXUtils.verifyNotNull(issuer);
        this.issuer = issuer;
    }

    public void addLocator(AccessDescription locator) {
        this.locators.add(locator); // No verification of non-null
    }

    public AccessDescription getLocator(int i) {
        return (AccessDescription) this.locators.get(i);
    }

    /**
     * Index bounds and the shifting of later entries are left to ASN1Sequence.
     */
    public void insertLocator(AccessDescription locator, int i) {
        this.locators.insert(locator, i);
    }

    public void removeLocator(int i) {
        this.locators.remove(i);
    }

    public void clearLocators() {
        this.locators.clear();
    }

    public int locatorCount() {
        return this.locators.size();
    }

    @Override
    public Extension toExtension(boolean isCritical) {
        ASN1Sequence seq = new ASN1Sequence();
        // The issuer is always written first, matching the position the decoder expects.
        seq.add(issuer);
        // An empty list is left out entirely, as the field is optional; decoding this output
        // yields an empty list again.
        if (locators != null && locators.size() > 0) {
            seq.add(locators);
        }
        return createExtension(OID, isCritical, seq.encode());
    }

    @Override
    public int hashCode() {
        // Because an absent list decodes as empty, an instance with no locators and its decoded
        // copy give the same hash and compare equal.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.issuer == null) ? 0 : this.issuer.hashCode());
        result = prime * result + ((this.locators == null) ? 0 : this.locators.hashCode());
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
        ServiceLocator other = (ServiceLocator) obj;
        if (this.issuer == null) {
            if (other.issuer != null)
                return false;
        } else if (!this.issuer.equals(other.issuer))
            return false;
        if (this.locators == null) {
            if (other.locators != null)
                return false;
        } else if (!this.locators.equals(other.locators))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "ServiceLocator [issuer=" + this.issuer + ", locator=" + this.locators + "]";
    }

}
