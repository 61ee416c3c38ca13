package com.melrinia.security.token.melrinia.integra;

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

	/**
	 * Both fields are mandatory; the constructor rejects null with NullPointerException.
	 */
	private AlgorithmOid accessMethod;
	private GeneralName accessLocation;

	public static final Asn1Codec PARSER = new AccessDescriptionParser();

	public AccessDescription(AlgorithmOid accessMethod, GeneralName accessLocation) {
		super(AccessDescription.class);
		describe("accessMethod = " + accessMethod + ", accessLocation = "
				+ accessLocation);
		Asn1Checks.requireNonNull(accessMethod, accessLocation);
		this.accessMethod = accessMethod;
		this.accessLocation = accessLocation;
	}

	@Override
	public final void writeTo(Asn1Tag implicitTag, OutputStream os)
			throws IOException {
		// Method first, then location; the parser reads them back by these positions.
		Asn1Encoder accessDescComponents = new Asn1Encoder();
		accessDescComponents.add(accessMethod);
		accessDescComponents.add(accessLocation);

		accessDescComponents.writeTo(implicitTag, os);
	}

	@Override
	public String toString() {
		return "AccessDescription [accessMethod=" + accessMethod
				+ ", accessLocation=" + accessLocation + "]";
	}

	static final class AccessDescriptionParser extends FormatStreamReader {

		public AccessDescriptionParser() {
			// Template order puts the OID at index 0 and the GeneralName at index 1.
			template.add(AlgorithmOid.DECODER);
			template.add(GeneralName.DECODER);
		}

		@Override
		public final Asn1Value parse(Asn1Tag tag, InputStream is) throws Asn1Exception, IOException {
			final Asn1Encoder seq = parseTyped(tag, is);
			final AlgorithmOid method = (AlgorithmOid) seq.getElement(0);
			final GeneralName location = (GeneralName) seq.getElement(1);
			// Goes through the public constructor, so a parsed null element fails the same way as
			// a direct call.
			final Asn1Value value = new AccessDescription(method, location);
			return value;
		}

	}

}
