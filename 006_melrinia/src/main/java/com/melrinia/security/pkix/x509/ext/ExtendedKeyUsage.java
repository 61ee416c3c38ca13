/*
 * Keeps a list of key-purpose object identifiers as an ASN.1 sequence and converts it to and from
 * an X.509 extension value. An instance starts from one identifier or from a parsed extension.
 * fromKeyPurposeIds builds one from a collection by seeding it with the first element and
 * appending the rest. The removal method refuses to take out the last identifier, and getExtension
 * encodes the current list on each call.
 */
package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.PolicyOid;
import com.melrinia.util.TagTypeMap;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extension;

import java.util.Collection;

public class ExtendedKeyUsage extends ExtensionBase {

	public static final PolicyOid OID =
		new PolicyOid("2.5.29.37");
	
	/**
	 * Each sequence element is parsed with the PolicyOid decoder, so getKeyPurposeId can cast
	 * elements to PolicyOid.
	 */
	private static final TagTypeMap template = 
		ASN1Sequence.newParser(PolicyOid.DECODER);
	
	private final ASN1Sequence keyPurposeIds;

	public ExtendedKeyUsage(Extension extension) throws DecodingException {
		super(extension, ExtendedKeyUsage.class, OID);
		keyPurposeIds = ASN1Sequence.decode(template, 
				extension.getExtnValueBytes());
	}

	public ExtendedKeyUsage(PolicyOid keyPurposeId) {
		super(ExtendedKeyUsage.class);
		debug("keyPurposeId = " + keyPurposeId);
		PKIXUtils.verifyNotNull(keyPurposeId);
		keyPurposeIds = new ASN1Sequence();
		keyPurposeIds.add(keyPurposeId);
	}
	
	public void addKeyPurposeId(PolicyOid keyPurposeId) {
		debug("keyPurposeId = " + keyPurposeId);
		PKIXUtils.verifyNotNull(keyPurposeId);
		keyPurposeIds.add(keyPurposeId);
	}
	
	public PolicyOid getKeyPurposeId(int index) {
		debug("index=" + index);
		return (PolicyOid)keyPurposeIds.get(index);
	}
	
	public void setKeyPurposeId(PolicyOid keyPurposeId, int index) {
		debug("keyPurposeId=" + keyPurposeId + ", index=" + index);
		keyPurposeIds.set(keyPurposeId, index);
	}
	
	public void removeKeyPurposeId(int index) {
		debug("index=" + index);
		// Keeps the one-element minimum that the value constructor sets up: with a single
		// identifier this throws and nothing is removed.
		if (keyPurposeIds.size() == 1)
			throw new IllegalStateException("Must contain at least 1 element");
		keyPurposeIds.remove(index);
	}
	
	public int size() {
		return keyPurposeIds.size();
	}
	
	@Override
	public Extension getExtension(boolean critical) {
		return buildExtension(OID, critical, keyPurposeIds.encode());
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

	@Override
	public String toString() {
		return "ExtKeyUsage [keyPurposeIds=" + keyPurposeIds + "]";
	}
	
	/**
	 * Elements must be PolicyOid or the cast throws ClassCastException; for [a, b] the result is
	 * new ExtendedKeyUsage(a) followed by addKeyPurposeId(b). The empty check is needed because
	 * ret would otherwise stay null and be returned.
	 */
	public static ExtendedKeyUsage fromKeyPurposeIds(Collection oids) {
		if (oids.isEmpty())
			throw new IllegalArgumentException("oids is empty");
		ExtendedKeyUsage ret = null;
		for (Object data : oids) {
			PolicyOid oid = (PolicyOid)data;
			if (ret == null)
				ret = new ExtendedKeyUsage(oid);
			else
				ret.addKeyPurposeId(oid);
		}
		return ret;
	}
	
}
