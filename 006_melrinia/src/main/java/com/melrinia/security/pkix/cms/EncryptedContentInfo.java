/*
 * Holds an encrypted content octet string with two optional companion values and converts it to
 * and from BER. fromBytes runs the bytes through TEMPLATE and casts the result. encode writes the
 * fields back as a sequence in a fixed order: content, then algorithm, then parameters. The
 * constructor takes only the content and rejects a null one, and the other two values are set
 * afterwards through setters.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.DateValue;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class EncryptedContentInfo extends PrimitiveBase {

	private OctetStringValue encryptedContent;
	private DateValue algorithm;
	private IdentifiedValue parameters;

	/**
	 * Template.
	 */
	public static final Decoder2 TEMPLATE = new KeyAgreeRecipientInfoDecoder();
	
	/**
	 * Конструктор.
	 * @param encryptedContent
	 */
	public EncryptedContentInfo(OctetStringValue encryptedContent) {
		super(EncryptedContentInfo.class);
		PKIXUtils.verifyNotNull(encryptedContent);
		this.encryptedContent = encryptedContent;
	}

	/**
	 * Десериализация structure.
	 * @param data
	 * @return
	 * @throws PKIXException
	 */
	public static EncryptedContentInfo fromBytes(byte[] data) throws PKIXException {
		try {
			return (EncryptedContentInfo)BerUtil.decode(TEMPLATE, data);
		} catch (DecodingException e) {
			// Decoding failures surface as a PKIXException carrying the ASN.1 decoding code, with
			// the original exception kept as cause.
			throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
		}
	}

	/**
	 * @param encryptedContent the encryptedContent to set
	 */
	public void setEncryptedContent(OctetStringValue encryptedContent) {
		// Unlike the constructor, this setter does not check for null.
		this.encryptedContent = encryptedContent;
	}

	/**
	 * @param algorithm the algorithm to set
	 */
	public void setAlgorithm(DateValue algorithm) {
		this.algorithm = algorithm;
	}

	/**
	 * @param parameters the parameters to set
	 */
	public void setParameters(IdentifiedValue parameters) {
		this.parameters = parameters;
	}

	/**
	 * @return the encryptedContent
	 */
	public OctetStringValue getEncryptedContent() {
		return encryptedContent;
	}

	/**
	 * @return the algorithm
	 */
	public DateValue getAlgorithm() {
		return algorithm;
	}

	/**
	 * @return the parameters
	 */
	public IdentifiedValue getParameters() {
		return parameters;
	}

	@Override
	public void encode(Asn1Tag tag, OutputStream out) throws IOException {
		ASN1Sequence encoder = new ASN1Sequence();
		encoder.add(encryptedContent);
		// These two are added as optional entries, matching the constructor leaving them unset.
		encoder.addOptional(algorithm);
		encoder.addOptional(parameters);
		
		encoder.encode(tag, out);
	}
	
	
}
