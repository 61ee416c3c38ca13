package com.melrinia.security.pkix.cms;

import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.OctetStringValue;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Holds a mandatory OID and algorithm plus optional parameters, encoded as a sequence in that
 * order.
 */
public class OidAlgorithmInfo extends PrimitiveBase {
	/* Fields */
	private PolicyOid oid;
	private AlgorithmIdentifier algorithm;
	private OctetStringValue parameters;
	
	/* Parser */
	public static final Decoder2 decoder = new OidAlgorithmParser();
	
	/**
	 * Constructs instance of {@code OidAlgorithmInfo} with given OID and algorithm.
	 * @param oid mandatory OID (must not be {@code null}).
	 * @param algorithm mandatory algorithm (must not be {@code null}).
	 */
	public OidAlgorithmInfo(PolicyOid oid, AlgorithmIdentifier algorithm) {
		// The null check comes after super because Java requires the superclass call first.
		super(OidAlgorithmInfo.class);
		// Rejects a null OID or algorithm, so encode never writes a missing mandatory field.
		PKIXUtils.verifyNotNull(oid, algorithm);
		this.oid = oid;
		this.algorithm = algorithm;
	}
	
	/**
	 * Sets mandatory OID.
	 * @param oid the OID to set (must not be {@code null}).
	 */
	public void setOid(PolicyOid oid) {
		PKIXUtils.verifyNotNull(oid);
		this.oid = oid;
	}
	
	/**
	 * Sets mandatory algorithm.
	 * @param algorithm the algorithm to set (must not be {@code null}).
	 */
	public void setAlgorithm(AlgorithmIdentifier algorithm) {
		PKIXUtils.verifyNotNull(algorithm);
		this.algorithm = algorithm;
	}
	
	/**
	 * May be null; encode then omits the parameters element.
	 */
	public void setParameters(OctetStringValue parameters) {
		this.parameters = parameters;
	}
	
	public PolicyOid getOid() {
		return oid;
	}
	
	public AlgorithmIdentifier getAlgorithm() {
		return algorithm;
	}

	public OctetStringValue getParameters() {
		return parameters;
	}
	
	/**
	 * Parses instance of {@code OidAlgorithmInfo} from given encoding.
	 * @param encoded encoding to parse.
	 * @return parsed {@code OidAlgorithmInfo} instance.
	 * @throws PKIXException if unexpected encoding received.
	 */
	public static OidAlgorithmInfo decode(byte[] encoded) throws PKIXException {
		// ASN.1 failures are rethrown as PKIXException with code 2, the same code the other decode
		// methods here use.
		try {
			return (OidAlgorithmInfo )BerUtil.decode(decoder, encoded);
		} catch (DecodingException ex) {
			throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, ex);
		}
	}
	
	@Override
	public void encode(Asn1Tag tag, OutputStream out) throws IOException {
		ASN1Sequence encoder = new ASN1Sequence(); 
		encoder.add(oid);
		encoder.add(algorithm);
		// Optional parameters go under context tag [0]; a decoder has to use the same tag to find
		// them on the way back.
		encoder.addTaggedIfPresent(Asn1Tag.valueOf(0L), parameters);
		encoder.encode(tag, out);
	}
}
