/*
 * Holds a key identifier, a key-encryption algorithm and an optional encrypted key, and converts
 * them to and from an encoded SEQUENCE. The constructor and the setters for the two identifying
 * fields pass them through PKIXUtils.verifyNotNull; the encrypted key may stay unset. decode
 * parses bytes through KekRecipientInfoTemplate, and encode writes the fields in the same order
 * that template reads them.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.PolicyOid;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.IOException;
import java.io.OutputStream;

public class KekRecipientInfo extends PrimitiveBase {
	
	public static final Decoder2 DECODER = new KekRecipientInfoTemplate();
	
	private PolicyOid keyIdentifier;
	private AlgorithmIdentifier keyEncryptionAlgorithm;
	private OctetStringValue encryptedKey;

	public KekRecipientInfo(PolicyOid keyIdentifier, 
			AlgorithmIdentifier keyEncryptionAlgorithm) {
		super(KekRecipientInfo.class);
		PKIXUtils.verifyNotNull(keyIdentifier, keyEncryptionAlgorithm);
		this.keyIdentifier = keyIdentifier;
		this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
	}
	/**
	 * @param keyIdentifier the keyIdentifier to set
	 */
	public void setKeyIdentifier(PolicyOid keyIdentifier) {
		PKIXUtils.verifyNotNull(keyIdentifier);
		this.keyIdentifier = keyIdentifier;
	}
	/**
	 * @param keyEncryptionAlgorithm the keyEncryptionAlgorithm to set
	 */
	public void setKeyEncryptionAlgorithm(
			AlgorithmIdentifier keyEncryptionAlgorithm) {
		PKIXUtils.verifyNotNull(keyEncryptionAlgorithm);
		this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
	}
	/**
	 * @param encryptedKey the encryptedKey to set
	 */
	public void setEncryptedKey(OctetStringValue encryptedKey) {
		// Takes any value, including null, so the key can stay unset after construction; encode
		// hands it to addOptional.
		this.encryptedKey = encryptedKey;
	}
	/**
	 * @return the keyIdentifier
	 */
	public PolicyOid getKeyIdentifier() {
		return keyIdentifier;
	}
	/**
	 * @return the keyEncryptionAlgorithm
	 */
	public AlgorithmIdentifier getKeyEncryptionAlgorithm() {
		return keyEncryptionAlgorithm;
	}
	/**
	 * @return the encryptedKey
	 */
	public OctetStringValue getEncryptedKey() {
		return encryptedKey;
	}
	
	public static KekRecipientInfo decode(byte decoding[]) throws PKIXException{
		try{
			// Decoding failures reach the caller as a PKIXException with INCORRECT_DECODING_ASN1,
			// with the original exception as its cause.
			return (KekRecipientInfo)BerUtil.decode(DECODER, decoding);
		} catch (DecodingException ex){
			throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, ex);
		}
	}

	@Override
	public void encode(Asn1Tag tag, OutputStream speech) throws IOException {
		// The order is keyIdentifier, then keyEncryptionAlgorithm, then the optional [0]
		// encryptedKey. This matches the schema order in KekRecipientInfoTemplate, so an encoded
		// value decodes back into the same fields.
		ASN1Sequence elements = new ASN1Sequence();
		elements.add(keyIdentifier);
		elements.add(keyEncryptionAlgorithm);
		elements.addOptional(Asn1Tag.valueOf(0), encryptedKey);
		elements.encode(tag, speech);
	}

}
