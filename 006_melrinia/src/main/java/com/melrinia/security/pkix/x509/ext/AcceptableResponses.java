package com.melrinia.security.pkix.x509.ext;

import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extension;

/**
 * OCSP acceptableResponses extension, a sequence of response type OIDs.
 */
public class AcceptableResponses extends ExtensionBase {
	
	public static final ASN1ObjectIdentifier OID =
		new ASN1ObjectIdentifier("1.3.6.1.5.5.7.48.1.4");
	
	/**
	 * Declared as ASN1Decoder, not ASN1Template, because that is the type decode accepts here.
	 */
	private static final ASN1Decoder template = 
		ASN1Encoder.template(ASN1ObjectIdentifier.TEMPLATE);
	
	private final ASN1Encoder types;

	public AcceptableResponses(Extension extension) throws ASN1Exception {
		super(extension, AcceptableResponses.class, OID);
		types = ASN1Encoder.decode(template, 
				extension.getExtnValueBytes());
	}

	public AcceptableResponses(ASN1ObjectIdentifier oid) {
		super(AcceptableResponses.class);
		debug("OID = " + oid);
		PKIXUtils.verifyNotNull(oid);
		types = new ASN1Encoder();
		types.add(oid);
	}
	
	public void addType(ASN1ObjectIdentifier oid) {
		debug("OID = " + oid);
		PKIXUtils.verifyNotNull(oid);
		types.add(oid);
	}
	
	/**
	 * Returns the stored element as ASN1Parameters without casting; decoded elements are whatever
	 * the OID template produced.
	 */
	public ASN1Parameters getType(int index) {
		debug("INDEX = " + index);
		return types.get(index);
	}
	
	public void setType(ASN1ObjectIdentifier oid, int index) {
		debug("OID = " + oid + ", INDEX = " + index);
		PKIXUtils.verifyNotNull(oid);
		types.set(oid, index);
	}
	
	/**
	 * Allows the sequence to become empty, and so does removeType; nothing blocks encoding zero
	 * types.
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
		// The current types are encoded on each call.
		return buildExtension(OID, critical, types.encode());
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

	@Override
	public String toString() {
		return "AcceptableResponses [types=" + types + "]";
	}
	
}
