package com.melrinia.security.pkix.cms;

import com.melrinia.crl.Asn1Codec;
import com.melrinia.crl.Asn1Value;
import com.melrinia.crl.BasicResponseException;
import com.melrinia.crl.Decoder;
import com.melrinia.crl.ObjectId;
import com.melrinia.crl.Sequence;
import com.melrinia.crl.Tag;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.AbstractAsn1Object;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OID-value pair, encoded as a SEQUENCE of the OID and its value.
 */
public class OidValuePair extends AbstractAsn1Object {

	private ObjectId algorithm;
	private Asn1Value parameters;

	/**
	 * Both parts are required; a null OID or value is rejected here and by the setters, so encode
	 * always writes two elements.
	 */
	public OidValuePair(ObjectId algorithm, Asn1Value parameters) {
		super(OidValuePair.class);
		PKIXUtils.verifyNotNull(algorithm, parameters);
		this.algorithm = algorithm;
		this.parameters = parameters;
	}

	public void setAlgorithm(ObjectId algorithm) {
		PKIXUtils.verifyNotNull(algorithm);
		this.algorithm = algorithm;
	}

	public void setParameters(Asn1Value parameters) {
		PKIXUtils.verifyNotNull(parameters);
		this.parameters = parameters;
	}

	public ObjectId getAlgorithm() {
		return algorithm;
	}

	public Asn1Value getParameters() {
		return parameters;
	}

	// ASN1Encodable

	@Override
	public void encode(Tag thisTag, OutputStream output) throws IOException {
		// Element order is OID first, then value; the decoder reads them back in that order.
		Sequence object = new Sequence();
		object.add(algorithm);
		object.add(parameters);
		object.encode(thisTag, output);
	}

	// static fields and methods

	public static final Decoder decoder = new OidValuePairDecoder();

	/**
	 * Decoding failures are rethrown as PKIXException with code 2, the same code the other decode
	 * helpers in this package use.
	 */
	public static OidValuePair decode(final byte[] data) throws PKIXException {
		try {
			return (OidValuePair) Asn1Codec.decode(decoder, data);
		} catch (BasicResponseException e) {
			throw new PKIXException(2, e);
		}
	}
}
