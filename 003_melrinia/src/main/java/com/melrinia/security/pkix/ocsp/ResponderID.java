/*
 * Identifies a responder either by a Name or by a key hash, encoded as a choice under context tag
 * 1 for the name or tag 2 for the hash. Each constructor sets one field, and each setter sets its
 * field and clears the other. All of them reject null, so exactly one field is set at any time.
 * getTag and encode use the same test to pick the alternative.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AbstractEncodable;
import com.melrinia.util.Decoder2;
import com.melrinia.util.TaggedValue;
import com.melrinia.util.OctetStringValue;
import com.melrinia.security.pkix.log.PkixLogger;
import com.melrinia.security.pkix.log.PkixLoggerFactory;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Name;

import java.io.IOException;
import java.io.OutputStream;

public class ResponderID extends AbstractEncodable {

	public static final Decoder2 DECODER = new CertStatusTemplate();
    private static final PkixLogger LOG = PkixLoggerFactory.getLogger(ResponderID.class);

	private Name name;
	private OctetStringValue keyHash;

	public ResponderID(Name name) {
		LOG.debug("name = " + name);
		PKIXUtils.verifyNotNull(name);
		this.name = name;
	}

	public ResponderID(OctetStringValue keyHash) {
		LOG.debug("keyHash = " + keyHash);
		PKIXUtils.verifyNotNull(keyHash);
		this.keyHash = keyHash;
	}

	public Name getName() {
		return this.name;
	}

	public void setName(Name name) {
		LOG.debug("name = " + name);
		PKIXUtils.verifyNotNull(name);

		this.name = name;
		this.keyHash = null;
	}

	public OctetStringValue getKeyHash() {
		return this.keyHash;
	}

	public void setKeyHash(OctetStringValue keyHash) {
		LOG.debug("keyHash = " + keyHash);
		PKIXUtils.verifyNotNull(keyHash);

		this.keyHash = keyHash;
		this.name = null;
	}

	/**
	 * The name goes out under tag 1 and the key hash under tag 2. Nothing is written if neither or
	 * both are set, a state the constructors and setters never produce.
	 */
	@Override
	public void encode(OutputStream outputStream) throws IOException {
		if ((this.name != null) && (this.keyHash == null)) {
			new TaggedValue(Asn1Tag.valueOf(1L), this.name).encode(outputStream);
		} else if ((this.keyHash != null) && (this.name == null)) {
			new TaggedValue(Asn1Tag.valueOf(2L), this.keyHash).encode(outputStream);
		}
	}

	/**
	 * Ignores the tag passed in, because the choice is identified by the tag of whichever
	 * alternative is set.
	 */
	@Override
	public void encode(Asn1Tag tag, OutputStream outputStream) throws IOException {
		encode(outputStream);
	}

	@Override
	public Asn1Tag getTag() {
		// Returns tag 2 whenever the name test fails, which matches the key-hash branch of encode.
		if ((this.name != null) && (this.keyHash == null)) {
			return Asn1Tag.valueOf(1L);
		}
		return Asn1Tag.valueOf(2L);
	}

	@Override
	public String toString() {
		// A null name means the key hash is the set field, so its bytes are printed.
		if (this.name == null) {
			return "ResponderID [keyHash=" + PKIXUtils.arrayToString(this.keyHash.getBytes()) + "]";
		}
		return "ResponderID [name=" + this.name + "]";
	}

}
