/*
 * Holds the four fields of a key-transport recipient entry and writes them, in order, as a
 * SEQUENCE. The constructor checks all four through PKIXUtils.verifyNotNull, but the setters take
 * any value, including null. The static decode does not use this class's TEMPLATE; it goes through
 * RecipientInfo.DECODER and returns a RecipientInfo.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.OctetStringValue;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.IOException;
import java.io.OutputStream;

public class KeyTransRecipientInfo extends PrimitiveBase {

	private AsnInteger version;
	private RecipientIdentifier rid;
	private AlgorithmIdentifier keyEncryptionAlgorithm;
	private OctetStringValue encryptedKey;

	public AsnInteger getVersion() {
		return this.version;
	}

	public void setVersion(AsnInteger version) {
		this.version = version;
	}

	public RecipientIdentifier getRid() {
		return this.rid;
	}

	public void setRid(RecipientIdentifier rid) {
		this.rid = rid;
	}

	public AlgorithmIdentifier getKeyEncryptionAlgorithm() {
		return this.keyEncryptionAlgorithm;
	}

	public void setKeyEncryptionAlgorithm(AlgorithmIdentifier keyEncryptionAlgorithm) {
		this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
	}

	public OctetStringValue getEncryptedKey() {
		return this.encryptedKey;
	}

	public void setEncryptedKey(OctetStringValue encryptedKey) {
		this.encryptedKey = encryptedKey;
	}

	public KeyTransRecipientInfo(AsnInteger version, RecipientIdentifier rid, 
			AlgorithmIdentifier keyEncryptionAlgorithm, OctetStringValue encryptedKey){
		super(KeyTransRecipientInfo.class);
		PKIXUtils.verifyNotNull(version, rid, keyEncryptionAlgorithm, encryptedKey);
		this.version = version;
		this.rid = rid;
		this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
		this.encryptedKey = encryptedKey;
	}

	/**
	 * Decoder for this type on its own; the decode method below does not use it.
	 */
	public static final Decoder2 TEMPLATE = new KeyTransRecipientInfoParser();

	public static RecipientInfo decode(byte decoding[]) throws PKIXException{
		try{
			// Decodes with RecipientInfo.DECODER and casts to RecipientInfo rather than to this
			// class. A DecodingException is rethrown as a PKIXException with
			// INCORRECT_DECODING_ASN1.
			return (RecipientInfo)BerUtil.decode(RecipientInfo.DECODER, decoding);
		} catch (DecodingException ex){
			throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, ex);
		}
	}

	@Override
	public void encode(Asn1Tag tag, OutputStream speech) throws IOException {
		// Fields are written in the fixed order version, rid, keyEncryptionAlgorithm,
		// encryptedKey, with no optional slots and no added tags.
		ASN1Sequence elements = new ASN1Sequence();
		
		elements.add(version);
		elements.add(rid);
		elements.add(keyEncryptionAlgorithm);
		elements.add(encryptedKey);
		
		elements.encode(tag, speech);
	}
}
