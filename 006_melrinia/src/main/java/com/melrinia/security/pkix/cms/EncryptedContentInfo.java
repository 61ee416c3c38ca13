package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Decoder2;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.asn1.GeneralizedTime;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Only the encrypted content is required; the other two fields are optional and null by default.
 */
public class EncryptedContentInfo extends TaggedPrimitive {

	private Asn1OctetString encryptedContent;
	private GeneralizedTime algorithm;
	private IdentifiedValue parameters;

	/**
	 * Template.
	 */
	public static final ASN1Decoder TEMPLATE = new KeyAgreeRecipientInfoDecoder();
	
	/**
	 * Конструктор.
	 * @param encryptedContent
	 */
	public EncryptedContentInfo(Asn1OctetString encryptedContent) {
		super(EncryptedContentInfo.class);
		// Only construction rejects null; setEncryptedContent does not check it again.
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
			return (EncryptedContentInfo)ASN1Decoder2.decode(TEMPLATE, data);
		} catch (ASN1Exception e) {
			// ASN.1 errors become PKIXException with code 2.
			throw new PKIXException(2, e);
		}
	}

	/**
	 * @param encryptedContent the encryptedContent to set
	 */
	public void setEncryptedContent(Asn1OctetString encryptedContent) {
		this.encryptedContent = encryptedContent;
	}

	/**
	 * @param algorithm the algorithm to set
	 */
	public void setAlgorithm(GeneralizedTime algorithm) {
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
	public Asn1OctetString getEncryptedContent() {
		return encryptedContent;
	}

	/**
	 * @return the algorithm
	 */
	public GeneralizedTime getAlgorithm() {
		return algorithm;
	}

	/**
	 * @return the parameters
	 */
	public IdentifiedValue getParameters() {
		return parameters;
	}

	@Override
	public void encode(ASN1Tag tag, OutputStream out) throws IOException {
		ASN1Encoder encoder = new ASN1Encoder();
		// The mandatory content is written first; addOptional fields are presumably skipped when
		// null, so the output has one to three elements.
		encoder.add(encryptedContent);
		encoder.addOptional(algorithm);
		encoder.addOptional(parameters);
		
		encoder.encode(tag, out);
	}
	
	
}
