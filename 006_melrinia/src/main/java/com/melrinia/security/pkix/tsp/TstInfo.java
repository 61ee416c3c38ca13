/*
 * Models the content of a time-stamp token. Four required parts (policy, message imprint, serial
 * number and generation time) are set in the constructor and null-checked in their setters.
 * Accuracy, nonce, TSA name and extensions are optional and can be set or cleared freely. encode
 * writes all of them as one sequence with a fixed version 1 first and leaves out absent optional
 * parts, and toSignedData wraps the object in a ContentInfo under TST_INFO_OID. TstInfoDecoder
 * performs the reverse mapping.
 */
package com.melrinia.security.pkix.tsp;

import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.DateValue;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.cms.ContentInfo;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extensions;
import com.melrinia.security.pkix.x509.GeneralName;

import java.io.IOException;
import java.io.OutputStream;

public class TstInfo extends PrimitiveBase {
	
	/**
	 * Fixed at 1 and never replaced, since there is no setter. Decoded tokens are compared against
	 * 1 through PKIXUtils.compareVersion.
	 */
	private final AsnInteger version = new AsnInteger(1L);
	private PolicyOid policy;
	private MessageImprint messageImprint;
	private AsnInteger serialNumber;
	private DateValue genTime;
	private Accuracy accuracy;
	private AsnInteger nonce;
	private GeneralName tsa;
	private Extensions extensions;
	
	public static final PolicyOid TST_INFO_OID = new PolicyOid("1.2.840.113549.1.9.16.1.4");

	public TstInfo(PolicyOid policy, MessageImprint messageImprint, AsnInteger serialNumber, DateValue genTime) {
		super(TstInfo.class);
		debug("policy = " + policy +
			", messageImprint = " + messageImprint +
			", serialNumber = " + serialNumber +
			", genTime = " + genTime);
		// All four required parts must be non-null; the optional parts start as null.
		PKIXUtils.verifyNotNull(policy, messageImprint, serialNumber, genTime);
		this.policy = policy;
		this.messageImprint = messageImprint;
		this.serialNumber = serialNumber;
		this.genTime = genTime;
	}

	public PolicyOid getPolicy() {
		return policy;
	}

	public void setPolicy(PolicyOid policy) {
		debug("policy = " + policy);
		PKIXUtils.verifyNotNull(policy);
		this.policy = policy;
	}

	public MessageImprint getMessageImprint() {
		return messageImprint;
	}

	public void setMessageImprint(MessageImprint messageImprint) {
		debug("messageImprint = " + messageImprint);
		PKIXUtils.verifyNotNull(messageImprint);
		this.messageImprint = messageImprint;
	}

	public AsnInteger getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(AsnInteger serialNumber) {
		debug("serialNumber = " + serialNumber);
		PKIXUtils.verifyNotNull(serialNumber);
		this.serialNumber = serialNumber;
	}

	public DateValue getGenTime() {
		return genTime;
	}

	public void setGenTime(DateValue genTime) {
		debug("genTime = " + genTime);
		PKIXUtils.verifyNotNull(genTime);
		this.genTime = genTime;
	}
	
	public Accuracy getAccuracy() {
		return accuracy;
	}
	
	/**
	 * The optional parts take null without a check, and null means encode leaves the part out.
	 */
	public void setAccuracy(Accuracy accuracy) {
		debug("accuracy = " + accuracy);
		this.accuracy = accuracy;
	}
	
	public AsnInteger getNonce() {
		return nonce;
	}
	
	public void setNonce(AsnInteger nonce) {
		debug("nonce = " + nonce);
		this.nonce = nonce;
	}
	
	public GeneralName getTsa() {
		return tsa;
	}
	
	public void setTsa(GeneralName tsa) {
		debug("tsa = " + tsa);
		this.tsa = tsa;
	}
	
	public Extensions getExtensions() {
		return extensions;
	}
	
	public void setExtensions(Extensions extensions) {
		debug("exts = " + extensions);
		this.extensions = extensions;
	}

	public AsnInteger getVersion() {
		return version;
	}

	/**
	 * The ContentInfo pairs the fixed TST_INFO_OID with this object as its content.
	 */
	public ContentInfo toSignedData() {
		return new ContentInfo(TST_INFO_OID, this);
	}

	@Override
	public void encode(Asn1Tag tag, OutputStream os) throws IOException {
		ASN1Sequence encoder = new ASN1Sequence();
		encoder.add(version);
		encoder.add(policy);
		encoder.add(messageImprint);
		encoder.add(serialNumber);
		encoder.add(genTime);
		// Accuracy and nonce are untagged and skipped when null. tsa and extensions go under
		// context tags 0 and 1, and only when present. The ordering flag that the decoder reads is
		// not written.
		encoder.addOptional(accuracy);
		encoder.addOptional(nonce);
		encoder.addTaggedIfPresent(Asn1Tag.valueOf(0), tsa);
		encoder.addTaggedIfPresent(Asn1Tag.valueOf(1), extensions);
		encoder.encode(tag, os);
	}

	public static final Decoder2 TEMPLATE = new TstInfoDecoder();
}
