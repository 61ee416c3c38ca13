/*
 * Holds a key-transport recipient entry of version, recipient identifier, key encryption algorithm
 * and encrypted key, and writes it as a sequence in that order. The constructor requires all four
 * values, and TEMPLATE gives the matching parser. fromBytes decodes through RecipientInfo.DECODER
 * and returns a RecipientInfo rather than an instance of this class.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.IOException;
import java.io.OutputStream;

public class KeyTransRecipientInfo extends TaggedPrimitive {

	private AsnInteger version;
	private RecipientIdentifier recipientIdentifier;
	private AlgorithmIdentifier keyEncryptionAlgorithm;
	private OctetStringValue encryptedKey;

	/**
	 * Template.
	 */
	public static final Decoder2 TEMPLATE = new KeyTransRecipientInfoParser();

	/**
	 * Конструктор.
	 * @param version
	 * @param recipientIdentifier
	 * @param keyEncryptionAlgorithm
	 * @param encryptedKey
	 */
	public KeyTransRecipientInfo(AsnInteger version, RecipientIdentifier recipientIdentifier, AlgorithmIdentifier keyEncryptionAlgorithm, OctetStringValue encryptedKey) {
		super(KeyTransRecipientInfo.class);
		// All four fields are required, and encode adds each one as a mandatory entry.
		PKIXUtils.verifyNotNull(version, recipientIdentifier, keyEncryptionAlgorithm, encryptedKey);
		this.version = version;
		this.recipientIdentifier = recipientIdentifier;
		this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
		this.encryptedKey = encryptedKey;
	}

	/**
	 * @return the version
	 */
	public AsnInteger getVersion() {
		return version;
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(AsnInteger version) {
		// The setters, unlike the constructor, do not check for null.
		this.version = version;
	}

	/**
	 * @return the recipientIdentifier
	 */
	public RecipientIdentifier getRecipientIdentifier() {
		return recipientIdentifier;
	}

	/**
	 * @param recipientIdentifier the recipientIdentifier to set
	 */
	public void setRecipientIdentifier(RecipientIdentifier recipientIdentifier) {
		this.recipientIdentifier = recipientIdentifier;
	}

	/**
	 * @return the keyEncryptionAlgorithm
	 */
	public AlgorithmIdentifier getKeyEncryptionAlgorithm() {
		return keyEncryptionAlgorithm;
	}

	/**
	 * @param keyEncryptionAlgorithm the keyEncryptionAlgorithm to set
	 */
	public void setKeyEncryptionAlgorithm(AlgorithmIdentifier keyEncryptionAlgorithm) {
		this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
	}

	/**
	 * @return the encryptedKey
	 */
	public OctetStringValue getEncryptedKey() {
		return encryptedKey;
	}

	/**
	 * @param encryptedKey the encryptedKey to set
	 */
	public void setEncryptedKey(OctetStringValue encryptedKey) {
		this.encryptedKey = encryptedKey;
	}
	
	/**
	 * Десериализация structure.
	 * @param data
	 * @return
	 * @throws PKIXException
	 */
	public static RecipientInfo fromBytes(byte[] data) throws PKIXException {
		try {
			// Decodes with RecipientInfo.DECODER, not TEMPLATE, so the result is cast to
			// RecipientInfo.
			return (RecipientInfo)BerUtil.decode(RecipientInfo.DECODER, data);
		} catch (DecodingException e) {
			// Decoding failures become a PKIXException with code 2, keeping the cause.
			throw new PKIXException(2, e);
		}
	}
	
	@Override
	public void encode(Asn1Tag tag, OutputStream out) throws IOException {
		ASN1Sequence encoder = new ASN1Sequence();
		// The order here matches the parser's registration order: version, identifier, algorithm,
		// key.
		encoder.add(version);
		encoder.add(recipientIdentifier);
		encoder.add(keyEncryptionAlgorithm);
		encoder.add(encryptedKey);
		
		encoder.encode(tag, out);
	}


}
