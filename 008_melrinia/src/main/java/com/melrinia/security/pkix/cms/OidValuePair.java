/*
 * Keeps an OID and any encodable value, which the constructor and setters both require to be
 * non-null, and encodes them in that order. Decoding goes through ContentAndTypeDecoder and
 * BerUtil, which read the same two elements back by position. A DecodingException is rewrapped as
 * a PKIXException carrying INCORRECT_DECODING_ASN1.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.BerUtil;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OID-value pair, encoded as a SEQUENCE of the OID and its value.
 */
public class OidValuePair extends PrimitiveBase {

	private PolicyOid algorithm;
	/**
	 * Typed as any TaggedEncodable; when built by ContentAndTypeDecoder it holds an Asn1Value.
	 */
	private TaggedEncodable parameters;

	public OidValuePair(PolicyOid algorithm, TaggedEncodable parameters) {
		super(OidValuePair.class);
		// Both parts are required, so null is rejected here as well as in each setter.
		PKIXUtils.verifyNotNull(algorithm, parameters);
		this.algorithm = algorithm;
		this.parameters = parameters;
	}

	public void setAlgorithm(PolicyOid algorithm) {
		PKIXUtils.verifyNotNull(algorithm);
		this.algorithm = algorithm;
	}

	public void setParameters(TaggedEncodable parameters) {
		PKIXUtils.verifyNotNull(parameters);
		this.parameters = parameters;
	}

	public PolicyOid getAlgorithm() {
		return algorithm;
	}

	public TaggedEncodable getParameters() {
		return parameters;
	}

	// ASN1Encodable

	@Override
	public void encode(Asn1Tag thisTag, OutputStream output) throws IOException {
		ASN1Sequence object = new ASN1Sequence();
		// The order matters because ContentAndTypeDecoder reads index 0 as the OID and index 1 as
		// the value.
		object.add(algorithm);
		object.add(parameters);
		object.encode(thisTag, output);
	}

	// static fields and methods

	public static final Decoder2 decoder = new ContentAndTypeDecoder();

	public static OidValuePair decode(final byte[] data) throws PKIXException {
		try {
			return (OidValuePair) BerUtil.decode(decoder, data);
		} catch (DecodingException e) {
			throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
		}
	}
}
