/*
 * Represents one access description, which pairs an object identifier for the access method with a
 * general name for the location. It encodes that pair as a two-element ASN.1 sequence and decodes
 * it back. Encoding builds a fresh ASN1Sequence from the two fields on each call, and decoding
 * goes through the shared PARSER, whose template fixes the element order that decode reads back by
 * index.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.PolicyOid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <pre>
 * -- id-ad OBJECT IDENHFIER ::= { id-pkix 48 }
 * id-ad-ocsp    OBJECT IDENHFIER ::= { id-ad 1 }
 * id-ad-caIssuers OBJECT IDENHFIER ::= { id-ad 2 }
 *
 * AuthorityInfoAccessSyntax ::= SEQUENCE SIZE (0..MAX) OF AccessDescription
 *
 * AccessDescription ::= SEQUENCE {
 *      accessMethod      OBJECT IDENHFTER,
 *      accessLocation    GeneralName     }
 * </pre>
 * 
 */
public class AccessDescription extends FormatCodec {

	private PolicyOid accessMethod;
	private GeneralName accessLocation;

	public static final Decoder2 PARSER = new AccessDescriptionParser();

	public AccessDescription(PolicyOid accessMethod, GeneralName accessLocation) {
		super(AccessDescription.class);
		debug("accessMethod = " + accessMethod + ", accessLocation = "
				+ accessLocation);
		// Both parts are mandatory, so a null in either one rejects construction with a
		// NullPointerException before any field is assigned.
		Asn1Checks.requireNonNull(accessMethod, accessLocation);
		this.accessMethod = accessMethod;
		this.accessLocation = accessLocation;
	}

	@Override
	public final void encode(Asn1Tag implicitTag, OutputStream os)
			throws IOException {
		// The element order must match the template in AccessDescriptionParser, with the method
		// first and the location second, or a round trip would cast the wrong element.
		ASN1Sequence accessDescComponents = new ASN1Sequence();
		accessDescComponents.add(accessMethod);
		accessDescComponents.add(accessLocation);

		// The given tag is passed straight to the sequence, so a caller can encode under an
		// implicit tag instead of the universal SEQUENCE tag.
		accessDescComponents.encode(implicitTag, os);
	}

	@Override
	public String toString() {
		return "AccessDescription [accessMethod=" + accessMethod
				+ ", accessLocation=" + accessLocation + "]";
	}

	static final class AccessDescriptionParser extends FormatStreamReader {

		public AccessDescriptionParser() {
			template.add(PolicyOid.DECODER);
			template.add(GeneralName.DECODER);
		}

		@Override
		public final TaggedEncodable decode(Asn1Tag tag, InputStream is) throws DecodingException, IOException {
			// Elements come back in template order: index 0 is the OID and index 1 the general
			// name, and both casts rely on that order.
			final ASN1Sequence seq = parseTyped(tag, is);
			final PolicyOid method = (PolicyOid) seq.getElement(0);
			final GeneralName location = (GeneralName) seq.getElement(1);
			return new AccessDescription(method, location);
		}

	}

}
