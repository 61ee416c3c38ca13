package com.melrinia.security.pkix.tsp;

import com.melrinia.asn1.Asn1Parser;
import com.melrinia.util.DateValue;
import com.melrinia.crl.ObjectId;
import com.melrinia.crl.RequestKey;
import com.melrinia.asn1.Sequence;
import com.melrinia.asn1.Tag;
import com.melrinia.security.pkix.cms.EncapsulatedContentInfo;
import com.melrinia.security.pkix.primitive.PkixObject;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extensions;
import com.melrinia.security.pkix.x509.GeneralName;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Time-stamp token info content
 * 
 */
public class TstInfo extends PkixObject {

	/**
	 * Version number is 1
	 */
	private final RequestKey version = new RequestKey(1L);
	/**
	 * policy, messageImprint, serialNumber and genTime are non-null from the constructor onward,
	 * and their setters keep them that way; encode writes them unconditionally.
	 */
	private ObjectId policy;
	private MessageImprint messageImprint;
	private RequestKey serialNumber;
	private DateValue genTime;
	/**
	 * accuracy, nonce, tsa and exts may be null, and each one is omitted from the encoding when it
	 * is.
	 */
	private Accuracy accuracy;
	private RequestKey nonce;
	private GeneralName tsa;
	private Extensions exts;
	/**
	 * OID for the TST content
	 */
	public static final ObjectId TST_INFO_OID = new ObjectId("1.2.840.113549.1.9.16.1.4");
	/**
	 * TST content parser
	 */
	public static final Asn1Parser PARSER = new TstInfoParser();

	/**
	 * <p>
	 * Constructs an instance of {@code TstInfo} on basis of mandatory parameters
	 * </p>
	 * 
	 * @param policy
	 *            TSA policy under which the token has been created
	 * @param messageImprint
	 *            hashed time-stamped message with hashing algorithm and hash value
	 * @param serialNumber
	 *            serial number of TST
	 * @param genTime
	 *            time of token generation
	 */
	public TstInfo(ObjectId policy, MessageImprint messageImprint, RequestKey serialNumber, DateValue genTime) {
		// The values are logged before they are checked, so a null argument still appears in the
		// log before verifyNotNull rejects it.
		super(TstInfo.class);
		log("policy = " + policy + ", messageImprint = " + messageImprint + ", serialNumber = "
				+ serialNumber + ", genTime = " + genTime);
		PKIXUtils.verifyNotNull(policy, messageImprint, serialNumber, genTime);
		this.policy = policy;
		this.messageImprint = messageImprint;
		this.serialNumber = serialNumber;
		this.genTime = genTime;
	}

	/**
	 * Returns the TSA policy identifier
	 * 
	 * @return the TSA policy identifier
	 */
	public ObjectId getPolicy() {
		return policy;
	}

	/**
	 * Sets the TSA policy identifier
	 * 
	 * @param policy
	 *            TSA policy identifier
	 */
	public void setPolicy(ObjectId policy) {
		log("policy = " + policy);
		PKIXUtils.verifyNotNull(policy);
		this.policy = policy;
	}

	/**
	 * Returns {@code messageImprint}
	 * 
	 * @return {@code messageImprint}
	 */
	public MessageImprint getMessageImprint() {
		return messageImprint;
	}

	/**
	 * Sets {@code messageImprint}
	 * 
	 * @param messageImprint
	 *            {@code messageImprint}
	 */
	public void setMessageImprint(MessageImprint messageImprint) {
		log("messageImprint = " + messageImprint);
		PKIXUtils.verifyNotNull(messageImprint);
		this.messageImprint = messageImprint;
	}

	/**
	 * Returns token's serial number
	 * 
	 * @return token's serial number
	 */
	public RequestKey getSerialNumber() {
		return serialNumber;
	}

	/**
	 * Sets token's serial number
	 * 
	 * @param serialNumber
	 *            serial number
	 */
	public void setSerialNumber(RequestKey serialNumber) {
		log("serialNumber = " + serialNumber);
		PKIXUtils.verifyNotNull(serialNumber);
		this.serialNumber = serialNumber;
	}

	/**
	 * Returns token's generation time
	 * 
	 * @return token's generation time
	 */
	public DateValue getGenTime() {
		return genTime;
	}

	/**
	 * Sets token's generation time
	 * 
	 * @param genTime
	 *            generation time
	 */
	public void setGenTime(DateValue genTime) {
		log("genTime = " + genTime);
		PKIXUtils.verifyNotNull(genTime);
		this.genTime = genTime;
	}

	/**
	 * Returns {@code accuracy}
	 * 
	 * @return {@code accuracy}
	 */
	public Accuracy getAccuracy() {
		return accuracy;
	}

	/**
	 * Sets token's {@code accuracy}
	 * 
	 * @param accuracy
	 *            TST {@code accuracy}
	 */
	public void setAccuracy(Accuracy accuracy) {
		log("accuracy = " + accuracy);
		this.accuracy = accuracy;
	}

	/**
	 * Returns {@code nonce}
	 * 
	 * @return token's {@code nonce}
	 */
	public RequestKey getNonce() {
		return nonce;
	}

	/**
	 * Sets token's {@code nonce}
	 * 
	 * @param nonce
	 *            TST {@code nonce}
	 */
	public void setNonce(RequestKey nonce) {
		log("nonce = " + nonce);
		this.nonce = nonce;
	}

	/**
	 * Returns {@code tsa}
	 * 
	 * @return token's {@code tsa}
	 */
	public GeneralName getTsa() {
		return tsa;
	}

	/**
	 * Sets token's {@code tsa}
	 * 
	 * @param tsa
	 *            TST {@code tsa}
	 */
	public void setTsa(GeneralName tsa) {
		log("tsa = " + tsa);
		this.tsa = tsa;
	}

	/**
	 * Returns {@code exts}
	 * 
	 * @return token's {@code exts}
	 */
	public Extensions getExts() {
		return exts;
	}

	/**
	 * Sets token's {@code exts}
	 * 
	 * @param exts
	 *            TST {@code exts}
	 */
	public void setExts(Extensions exts) {
		log("exts = " + exts);
		this.exts = exts;
	}

	/**
	 * Returns version number which is 1
	 * 
	 * @return version number
	 */
	public RequestKey getVersion() {
		return version;
	}

	/**
	 * Returns this {@code TstInfo} instance wrapped into an {@code EncapsulatedContentInfo} object
	 * 
	 * @return instance of {@code EncapsulatedContentInfo}
	 */
	public EncapsulatedContentInfo toContentInfo() {
		// The content type OID is what lets a reader of the enclosing structure pick
		// TstInfo.PARSER to decode this content.
		EncapsulatedContentInfo contentInfo = new EncapsulatedContentInfo(TST_INFO_OID);
		contentInfo.setContent(this);
		return contentInfo;
	}

	@Override
	public void encode(Tag piTag, OutputStream poS) throws IOException {
		Sequence tstInfoAsn1 = new Sequence();
		tstInfoAsn1.add(version);
		tstInfoAsn1.add(policy);
		tstInfoAsn1.add(messageImprint);
		tstInfoAsn1.add(serialNumber);
		tstInfoAsn1.add(genTime);
		tstInfoAsn1.addOptional(accuracy);
		tstInfoAsn1.addOptional(nonce);
		// tsa is wrapped in explicit [0] and exts in implicit-style optional [1]; these tags are
		// what let a decoder tell them apart from the untagged optionals before them.
		tstInfoAsn1.addExplicit(Tag.contextSpecific(0L), tsa);
		tstInfoAsn1.addOptionalTagged(Tag.contextSpecific(1L), exts);
		tstInfoAsn1.encode(piTag, poS);
	}
}
