package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Decoder2;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;

import java.io.IOException;
import java.io.OutputStream;

@SuppressWarnings("serial")
public class TaggedIssuerInfo extends TaggedPrimitive {

	private final IssuerSerial issuerName;
	private final GeneralNames serialNumber;
	private final TypedAlgorithmInfo issuerUniqueId;

	/**
	 * None of the three fields is checked for null.
	 */
	public TaggedIssuerInfo(final IssuerSerial issuerName, final GeneralNames serialNumber,
			final TypedAlgorithmInfo issuerUniqueId) {
		super(TaggedIssuerInfo.class);
		this.issuerName = issuerName;
		this.serialNumber = serialNumber;
		this.issuerUniqueId = issuerUniqueId;
	}

	public IssuerSerial getIssuerName() {
		return issuerName;
	}

	public GeneralNames getSerialNumber() {
		return serialNumber;
	}

	public TypedAlgorithmInfo getIssuerUniqueId() {
		return issuerUniqueId;
	}

	@Override
	public void encode(final ASN1Tag tag, final OutputStream os) throws IOException {
		final ASN1Encoder enc = new ASN1Encoder();
		// Each field gets a context tag in fixed order: [0] issuerName, [1] serialNumber, [2]
		// issuerUniqueId.
		enc.addTagged(ASN1Tag.ofNumber(0L), issuerName);
		enc.addTagged(ASN1Tag.ofNumber(1L), serialNumber);
		enc.addTagged(ASN1Tag.ofNumber(2L), issuerUniqueId);
		enc.encode(tag, os);
	}

	public static TaggedIssuerInfo getInstance(final byte[] encoded) throws PKIXException {
		try {
			// The result of TEMPLATE is cast to TaggedIssuerInfo, so that template must produce
			// this type.
			return (TaggedIssuerInfo) ASN1Decoder2.decode(TEMPLATE, encoded);
		} catch (final ASN1Exception e) {
			throw new PKIXException(2, e);
		}
	}

	public static final ASN1Decoder TEMPLATE = new HolderTemplate();

}
