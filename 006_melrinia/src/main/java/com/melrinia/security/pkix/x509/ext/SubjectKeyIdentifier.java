/*
 * Holds one key identifier and converts it to and from an X.509 extension value. The identifier
 * can be parsed from an extension's octet string, computed from a public key info with a digest
 * adapter, or supplied directly. getExtension encodes the identifier currently held, and
 * getKeyIdentifierBytes exposes its raw octets.
 */
package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.PolicyOid;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.DecodingException;
import com.melrinia.security.pkix.crypto.DigestAdapter;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extension;
import com.melrinia.security.pkix.x509.SubjectPublicKeyInfo;
import com.melrinia.security.pkix.x509.KeyIdentifier;

public class SubjectKeyIdentifier extends ExtensionBase {

	public static final PolicyOid OID =
		new PolicyOid("2.5.29.14");
	
	/**
	 * Not final, so setKeyIdentifier can swap it; the constructors that take values and the setter
	 * both reject null.
	 */
	private KeyIdentifier keyIdentifier;
	
	public SubjectKeyIdentifier(Extension extension) 
		throws DecodingException {
		super(extension, SubjectKeyIdentifier.class, OID);
		// The octet string is decoded first and its contents are wrapped as the identifier, with
		// no digest involved.
		OctetStringValue otet = 
			OctetStringValue.decode(extension.getExtnValueBytes());
		keyIdentifier = new KeyIdentifier(otet);
	}
	
	public SubjectKeyIdentifier(SubjectPublicKeyInfo keyInfo,
			DigestAdapter md) {
		super(SubjectKeyIdentifier.class);
		debug("keyInfo = " + keyInfo + ", adapter = " + md);
		PKIXUtils.verifyNotNull(keyInfo, md);
		// Derivation is left to KeyIdentifier; this class only passes the key info and adapter
		// through after the null check.
		keyIdentifier = new KeyIdentifier(keyInfo, md);
	}

	public SubjectKeyIdentifier(KeyIdentifier keyIdentifier) {
		super(SubjectKeyIdentifier.class);
		debug("keyIdentifier = " + keyIdentifier);
		PKIXUtils.verifyNotNull(keyIdentifier);
		this.keyIdentifier = keyIdentifier;
	}

	public void setKeyIdentifier(KeyIdentifier keyIdentifier) {
		debug("keyIdentifier = " + keyIdentifier);
		PKIXUtils.verifyNotNull(keyIdentifier);
		this.keyIdentifier = keyIdentifier;
	}

	public KeyIdentifier getKeyIdentifier() {
		return keyIdentifier;
	}
	
	public byte[] getKeyIdentifierBytes(){
		// Reads the octets inside the held identifier on each call, so after setKeyIdentifier it
		// returns the new identifier's bytes.
		return keyIdentifier.getKeyOctets().getOctets();
	}

	@Override
	public Extension getExtension(boolean critical) {
		return buildExtension(OID, critical, keyIdentifier.encode());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((keyIdentifier == null) ? 0 : keyIdentifier.hashCode());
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
		SubjectKeyIdentifier other = (SubjectKeyIdentifier) obj;
		if (keyIdentifier == null) {
			if (other.keyIdentifier != null)
				return false;
		} else if (!keyIdentifier.equals(other.keyIdentifier))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "SubjectKeyIdentifier [keyIdentifier=" + keyIdentifier + "]";
	}
		
}
