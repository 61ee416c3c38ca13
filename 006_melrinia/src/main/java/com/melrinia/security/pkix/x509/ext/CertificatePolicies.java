/*
 * Keeps a list of policy-information entries as an ASN.1 sequence and converts it to and from an
 * X.509 extension value, and the removal method never lets the list shrink below one entry. A
 * parsed extension fills the list through the shared template, while a new instance starts with
 * one entry. Entries are added, read, replaced or removed by index, and getExtension encodes the
 * current list each time.
 */
package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.PolicyOid;
import com.melrinia.util.TagTypeMap;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extension;
import com.melrinia.security.pkix.x509.PolicyInformation;

public class CertificatePolicies extends ExtensionBase {

	private final ASN1Sequence policies;

	/**
	 * Decoding template shared by all instances; each sequence element is parsed with
	 * PolicyInformation's decoder, which is what lets getPolicy cast elements back to
	 * PolicyInformation.
	 */
	private static final TagTypeMap template = ASN1Sequence
			.template(PolicyInformation.DECODER);

	public static final PolicyOid OID = new PolicyOid(
			"2.5.29.32");

	/**
	 * Parses an existing extension; ExtensionBase is given OID so it can match the extension's
	 * identifier, and a malformed value surfaces as DecodingException.
	 */
	public CertificatePolicies(Extension extension) throws DecodingException {
		super(extension, CertificatePolicies.class, OID);
		policies = ASN1Sequence.decode(template, 
				extension.getExtnValueBytes());
	}

	public CertificatePolicies(PolicyInformation policy) {
		super(CertificatePolicies.class);
		debug("initial = " + policy);
		PKIXUtils.verifyNotNull(policy);
		policies = new ASN1Sequence();
		policies.add(policy);
	}

	public void addPolicy(PolicyInformation info) {
		debug("info = " + info);
		PKIXUtils.verifyNotNull(info);
		policies.add(info);
	}

	public PolicyInformation getPolicy(int index) {
		debug("INDEX = " + index);
		return (PolicyInformation) policies.get(index);
	}

	public void setPolicy(PolicyInformation info, int index) {
		debug("info = " + info + ", index = " + index);
		PKIXUtils.verifyNotNull(info);
		policies.set(info, index);
	}

	public void removePolicy(int index) {
		debug("INDEX = " + index);
		// The check comes before the removal so the last entry can't be taken out: with one entry,
		// removePolicy(0) throws and the entry stays; with two entries, one is removed and one is
		// left.
		if (policies.size() == 1)
			throw new IllegalStateException(
					"Must contain at least 1 element");
		policies.remove(index);
	}

	public int size() {
		return policies.size();
	}

	@Override
	public Extension getExtension(boolean critical) {
		return buildExtension(OID, critical, policies.encode());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((policies == null) ? 0 : policies.hashCode());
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
		if (policies == null) {
			if (other.policies != null)
				return false;
		} else if (!policies.equals(other.policies))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "CertificatePolicies [sequence=" + policies + "]";
	}

}
