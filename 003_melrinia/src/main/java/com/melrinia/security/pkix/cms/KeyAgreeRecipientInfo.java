/*
 * Carries the fields of a key-agreement recipient entry and writes them as a SEQUENCE; decode
 * reads bytes back through KeyAgreeRecipientInfoReader. Four fields are mandatory, and both the
 * constructor and their setters pass them through PKIXUtils.verifyNotNull. Only ukm is optional:
 * it is filled in by setUkm after construction and may stay null.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedValue;
import com.melrinia.util.OctetStringValue;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.IOException;
import java.io.OutputStream;

public class KeyAgreeRecipientInfo extends PrimitiveBase {
	
	public static final Decoder2 DECODER = new KeyAgreeRecipientInfoReader();
	
	private AsnInteger version;
	private OriginatorIdentifierOrKey originator;
	/**
	 * Optional, and the only field with no null check.
	 */
	private OctetStringValue ukm;
	private AlgorithmIdentifier keyEncryptionAlgorithm;
	/**
	 * The per-recipient encrypted keys, written as the last element of the encoding.
	 */
	private SignatureSet recipientEncryptedKeys;

	public KeyAgreeRecipientInfo(AsnInteger version,
			OriginatorIdentifierOrKey originator,
			AlgorithmIdentifier keyEncryptionAlgorithm,
			SignatureSet recipientEncryptedKeys) {
		super(KeyAgreeRecipientInfo.class);
		PKIXUtils.verifyNotNull(
				version, originator, keyEncryptionAlgorithm, recipientEncryptedKeys);
		this.version = version;
		this.originator = originator;
		this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
		this.recipientEncryptedKeys = recipientEncryptedKeys;
	}
	/**
	 * @param version the version to set
	 */
	public void setVersion(AsnInteger version) {
		PKIXUtils.verifyNotNull(version);
		this.version = version;
	}
	/**
	 * @param originator the originator to set
	 */
	public void setOriginator(OriginatorIdentifierOrKey originator) {
		PKIXUtils.verifyNotNull(originator);
		this.originator = originator;
	}
	/**
	 * @param ukm the ukm to set
	 */
	public void setUkm(OctetStringValue ukm) {
		// Accepts null, which clears any value set before.
		this.ukm = ukm;
	}
	/**
	 * @param keyEncryptionAlgorithm the keyEncryptionAlgorithm to set
	 */
	public void setKeyEncryptionAlgorithm(AlgorithmIdentifier keyEncryptionAlgorithm) {
		PKIXUtils.verifyNotNull(keyEncryptionAlgorithm);
		this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
	}
	/**
	 * @param recipientEncryptedKeys the recipientEncryptedKeys to set
	 */
	public void setRecipientEncryptedKeys(SignatureSet recipientEncryptedKeys) {
		PKIXUtils.verifyNotNull(recipientEncryptedKeys);
		this.recipientEncryptedKeys = recipientEncryptedKeys;
	}
	/**
	 * @return the version
	 */
	public AsnInteger getVersion() {
		return version;
	}
	/**
	 * @return the originator
	 */
	public OriginatorIdentifierOrKey getOriginator() {
		return originator;
	}
	/**
	 * @return the ukm
	 */
	public OctetStringValue getUkm() {
		return ukm;
	}
	/**
	 * @return the keyEncryptionAlgorithm
	 */
	public AlgorithmIdentifier getKeyEncryptionAlgorithm() {
		return keyEncryptionAlgorithm;
	}
	/**
	 * @return the recipientEncryptedKeys
	 */
	public SignatureSet getRecipientEncryptedKeys() {
		return recipientEncryptedKeys;
	}

	/**
	 * Failures in the reader surface as a PKIXException carrying INCORRECT_DECODING_ASN1, with the
	 * DecodingException as its cause.
	 */
	public static KeyAgreeRecipientInfo decode(byte decoding[]) throws PKIXException{
		try{
			return (KeyAgreeRecipientInfo)BerUtil.decode(DECODER, decoding);
		} catch (DecodingException ex){
			throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, ex);
		}
	}

	@Override
	public void encode(Asn1Tag tag, OutputStream speech) throws IOException {
		// Elements are added in the order version, originator, ukm, keyEncryptionAlgorithm,
		// recipientEncryptedKeys. The reader expects this same order, so any reordering must be
		// made in both places.
		ASN1Sequence elements = new ASN1Sequence();
		elements.add(version);
		// The originator is mandatory, so it is always written under tag [0] by wrapping it in a
		// TaggedValue.
		elements.add(new TaggedValue(Asn1Tag.valueOf(0),originator));
		// ukm goes under tag [1] through addExplicitOptional, the form used here for the one field
		// that may be null.
		elements.addExplicitOptional(Asn1Tag.valueOf(1), ukm);
		elements.add(keyEncryptionAlgorithm);
		elements.add(recipientEncryptedKeys);
		
		elements.encode(tag, speech);
	}
}
