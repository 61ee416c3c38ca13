package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.SequenceParser;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extension;
import com.melrinia.security.pkix.x509.PolicyInformation;

/**
 * <pre>
 *  certificatePolicies EXTENSION ::= {
 *         SYNTAX PolicyInformation
 *         IDENTIFIED BY id-ce-certificatePolicies }
 *
 *    id-ce-certificatePolicies OBJECT IDENTIFIER ::=  { id-ce 32 }
 *
 *    anyPolicy OBJECT IDENTIFIER ::= { id-ce-certificatePolicies 0 }
 *
 *    certificatePoliciesSyntax ::=
 *         SEQUENCE SIZE (1..MAX) OF PolicyInformation
 *
 *    anyPolicy OBJECT IDENTIFIER ::= { id-ce-certificatePolicies 0 }
 * </pre>
 */
public class CertificatePolicies extends AbstractExtension {

    public static final PolicyOid OID = new PolicyOid("2.5.29.32");

    /**
     * One parser, built once for the class, which decode uses to read each element with the
     * PolicyInformation template.
     */
    private static final SequenceParser sequenceParser = ASN1Sequence.newParser(PolicyInformation.TEMPLATE);
    private final ASN1Sequence sequence;

    public CertificatePolicies(PolicyInformation initial) {
        super(CertificatePolicies.class);
        debug("initial = " + initial);
        // Rejecting null makes the sequence start with one real entry, as the syntax needs at
        // least one policy.
        PKIXUtils.verifyNotNull(initial);
        sequence = new ASN1Sequence();
        sequence.add(initial);
    }

    public CertificatePolicies(Extension extension) throws DecodingException {
        super(extension, CertificatePolicies.class, OID);
        sequence = ASN1Sequence.decode(sequenceParser, extension.getExtnValueBytes());
    }

    public void addPolicyInformation(PolicyInformation info) {
        debug("info = " + info);
        PKIXUtils.verifyNotNull(info);
        sequence.add(info);
    }

    public PolicyInformation getPolicyInformation(int i) {
        debug("INDEX = " + i);
        // The element is cast to PolicyInformation; index handling is left to ASN1Sequence.get.
        return (PolicyInformation) sequence.get(i);
    }

    public void insertPolicyInformation(PolicyInformation info, int index) {
        debug("info = " + info + ", index = " + index);
        PKIXUtils.verifyNotNull(info);
        // Position handling is left to ASN1Sequence.insert. Note that here the entry comes before
        // the index, unlike the index-first order a reader might expect.
        sequence.insert(info, index);
    }

    public void removePolicyInformation(int i) {
        debug("INDEX = " + i);
        // Refuses to drop the last entry, so a list of 2 can shrink to 1 but never to 0. The size
        // check runs before the index is looked at.
        if (sequence.size() == 1) {
            throw new IllegalStateException("Must contain at least 1 element");
        }
        sequence.remove(i);
    }

    public int size() {
        return sequence.size();
    }

    @Override
    public Extension toExtension(boolean isCritical) {
        return createExtension(OID, isCritical, sequence.encode());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.sequence == null) ? 0 : this.sequence.hashCode());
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
        CertificatePolicies other = (CertificatePolicies) obj;
        if (this.sequence == null) {
            if (other.sequence != null)
                return false;
        } else if (!this.sequence.equals(other.sequence))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "CertificatePolicies [sequence=" + this.sequence + "]";
    }

}
