package com.melrinia.security.pkix.tsp;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.GeneralizedTime;
import com.melrinia.security.asn1.IntegerValue;
import com.melrinia.security.pkix.cms.ContentInfo;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extensions;
import com.melrinia.security.pkix.x509.GeneralName;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Time-stamp token content; the version is fixed at 1 and cannot be changed.
 */
public class TstInfo extends TaggedPrimitive {
	
	private final IntegerValue version = new IntegerValue(1L);
	private ASN1ObjectIdentifier policy;
	private MessageImprint messageImprint;
	private IntegerValue serialNumber;
	private GeneralizedTime genTime;
	private Accuracy accuracy;
	private IntegerValue nonce;
	private GeneralName tsa;
	private Extensions extensions;
	
	/**
	 * Content type OID under which toSignedData wraps this structure.
	 */
	public static final ASN1ObjectIdentifier TST_INFO_OID = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.1.4");

	public TstInfo(ASN1ObjectIdentifier policy, MessageImprint messageImprint, IntegerValue serialNumber, GeneralizedTime genTime) {
		super(TstInfo.class);
		debug("policy = " + policy +
			", messageImprint = " + messageImprint +
			", serialNumber = " + serialNumber +
			", genTime = " + genTime);
		// policy, messageImprint, serialNumber and genTime are required; the remaining fields stay
		// null until set.
		PKIXUtils.verifyNotNull(policy, messageImprint, serialNumber, genTime);
		this.policy = policy;
		this.messageImprint = messageImprint;
		this.serialNumber = serialNumber;
		this.genTime = genTime;
	}

	public ASN1ObjectIdentifier getPolicy() {
		return policy;
	}

	public void setPolicy(ASN1ObjectIdentifier policy) {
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

	public IntegerValue getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(IntegerValue serialNumber) {
		debug("serialNumber = " + serialNumber);
		PKIXUtils.verifyNotNull(serialNumber);
		this.serialNumber = serialNumber;
	}

	public GeneralizedTime getGenTime() {
		return genTime;
	}

	public void setGenTime(GeneralizedTime genTime) {
		debug("genTime = " + genTime);
		PKIXUtils.verifyNotNull(genTime);
		this.genTime = genTime;
	}
	
	public Accuracy getAccuracy() {
		return accuracy;
	}
	
	/**
	 * accuracy, nonce, tsa and extensions accept null, which leaves them out of the encoding.
	 */
	public void setAccuracy(Accuracy accuracy) {
		debug("accuracy = " + accuracy);
		this.accuracy = accuracy;
	}
	
	public IntegerValue getNonce() {
		return nonce;
	}
	
	public void setNonce(IntegerValue nonce) {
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

	public IntegerValue getVersion() {
		return version;
	}

	/**
	 * Only wraps this object in a ContentInfo with the token content type; no signature is made
	 * here.
	 */
	public ContentInfo toSignedData() {
		ContentInfo ci = new ContentInfo(TST_INFO_OID);
		ci.setContent(this);
		return ci;
	}

	@Override
	public void encode(ASN1Tag tag, OutputStream os) throws IOException {
		// Field order must match TstInfoDecoder, or decoding a produced token misreads the slots.
		ASN1Encoder encoder = new ASN1Encoder();
		encoder.add(version);
		encoder.add(policy);
		encoder.add(messageImprint);
		encoder.add(serialNumber);
		encoder.add(genTime);
		// The ordering flag is never written; decoders fall back to its default of false.
		encoder.addOptional(accuracy);
		encoder.addOptional(nonce);
		// tsa goes under context tag 0 and extensions under tag 1, as the decoder expects.
		encoder.addTagged(ASN1Tag.of(0), tsa);
		encoder.addOptional(ASN1Tag.of(1), extensions);
		encoder.encode(tag, os);
	}

	public static final ASN1Decoder TEMPLATE = new TstInfoDecoder();
}
