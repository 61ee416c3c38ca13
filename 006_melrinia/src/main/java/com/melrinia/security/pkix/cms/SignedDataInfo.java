package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.ASN1Utils;
import com.melrinia.security.asn1.IntegerValue;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Sequence of version, digest info and optional attributes, written in that order.
 */
public class SignedDataInfo extends TaggedPrimitive {
	/* Fields */
	private final IntegerValue version;
	private final OidAlgorithmInfo digestInfo;
	private final AttributeSet2 attributes;
	
	/* Constants */
	public static final IntegerValue zeroVersion = new IntegerValue(0L);
	
	/* Parser */
	public static final ASN1Decoder decoder = new EncryptedContentInfoDecoder();
	
	/**
	 * Attributes may be null; version and digest info may not.
	 */
	public SignedDataInfo(IntegerValue version, OidAlgorithmInfo digestInfo, AttributeSet2 attributes) {
		super(SignedDataInfo.class);
		PKIXUtils.verifyNotNull(version, digestInfo);
		this.version = version;
		this.digestInfo = digestInfo;
		this.attributes = attributes;
	}
	
	/**
	 * Defaults to version 0 and no attributes.
	 */
	public SignedDataInfo(OidAlgorithmInfo digestInfo) {
		this(zeroVersion, digestInfo, null);
	}
	
	public IntegerValue getVersion() {
		return version;
	}
	
	public OidAlgorithmInfo getDigestInfo() {
		return digestInfo;
	}
	
	public AttributeSet2 getAttributes() {
		return attributes;
	}
	
	public static SignedDataInfo decode(byte[] encoded) throws PKIXException {
		try {
			return (SignedDataInfo) ASN1Utils.decode(decoder, encoded);
		} catch (ASN1Exception ex) {
			throw new PKIXException(2, ex);
		}
	}

	@Override
	public void encode(ASN1Tag tag, OutputStream out) throws IOException {
		ASN1Encoder encoder = new ASN1Encoder();
		encoder.add(version);
		encoder.add(digestInfo);
		// Attributes are written under context tag [1] only when present.
		encoder.addOptional(ASN1Tag.contextSpecific(1L), attributes);
		encoder.encode(tag, out);
	}
}
