/*
 * Holds a list of object identifiers as an ASN.1 sequence and converts it to and from an X.509
 * extension value. One constructor decodes the bytes of an existing extension with the shared
 * template, and the other starts a new list from one identifier. The add, get, set, remove and
 * clear methods edit that one sequence in place. getExtension encodes whatever the sequence holds
 * at call time, so later edits change what the next call produces.
 */
package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.TagTypeMap;

import com.melrinia.util.PolicyOid;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extension;

public class AcceptableResponses extends ExtensionBase {
	
	public static final PolicyOid OID =
		new PolicyOid("1.3.6.1.5.5.7.48.1.4");
	
	/**
	 * Declared as Decoder2, not TagTypeMap, because that is the type decode accepts here.
	 */
	private static final Decoder2 template = 
		ASN1Sequence.newParser(PolicyOid.DECODER);
	
	/**
	 * The only state; the reference is final, but the mutators edit its contents in place, and
	 * encode, equals and hashCode read it.
	 */
	private final ASN1Sequence types;

	public AcceptableResponses(Extension extension) throws DecodingException {
		super(extension, AcceptableResponses.class, OID);
		types = ASN1Sequence.decode(template, 
				extension.getExtnValueBytes());
	}

	public AcceptableResponses(PolicyOid oid) {
		super(AcceptableResponses.class);
		debug("OID = " + oid);
		PKIXUtils.verifyNotNull(oid);
		types = new ASN1Sequence();
		types.add(oid);
	}
	
	public void addType(PolicyOid oid) {
		debug("OID = " + oid);
		PKIXUtils.verifyNotNull(oid);
		types.add(oid);
	}
	
	/**
	 * Returns the stored element as TaggedEncodable without casting; decoded elements are whatever
	 * the OID template produced.
	 */
	public TaggedEncodable getType(int index) {
		debug("INDEX = " + index);
		return types.get(index);
	}
	
	public void setType(PolicyOid oid, int index) {
		debug("OID = " + oid + ", INDEX = " + index);
		PKIXUtils.verifyNotNull(oid);
		types.set(oid, index);
	}
	
	/**
	 * Empties the sequence entirely, and nothing here refills it, so a getExtension call right
	 * after this encodes an empty sequence.
	 */
	public void clear() {
		types.clear();
	}
	
	public void removeType(int index) {
		debug("INDEX = " + index);
		types.remove(index);
	}
	
	public int size() {
		return types.size();
	}
	
	@Override
	public Extension getExtension(boolean critical) {
		return buildExtension(OID, critical, types.encode());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Depends only on the sequence, as equals does, so instances that are equal under equals
		// hash alike.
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

	@Override
	public String toString() {
		return "AcceptableResponses [types=" + types + "]";
	}
	
}
