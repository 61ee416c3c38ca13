/*
 * Holds three issuer-related parts, an IssuerSerial, a GeneralNames and a TypedAlgorithmInfo, and
 * encodes them as a sequence under context tags [0], [1] and [2]. getInstance decodes bytes
 * through TEMPLATE and reports a DecodingException as a PKIXException.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;

import java.io.IOException;
import java.io.OutputStream;

@SuppressWarnings("serial")
public class TaggedIssuerInfo extends PrimitiveBase {

	private final IssuerSerial baseCertificateId;
	private final GeneralNames entityName;
	private final TypedAlgorithmInfo objectDigestInfo;

	public TaggedIssuerInfo(final IssuerSerial baseCertificateId, final GeneralNames entityName,
			final TypedAlgorithmInfo objectDigestInfo) {
		super(TaggedIssuerInfo.class);
		this.baseCertificateId = baseCertificateId;
		this.entityName = entityName;
		this.objectDigestInfo = objectDigestInfo;
	}

	/**
	 * Returns baseCertificateId, the part encoded under tag [0].
	 */
	public IssuerSerial getIssuerName() {
		return baseCertificateId;
	}

	/**
	 * Returns entityName, the part encoded under tag [1].
	 */
	public GeneralNames getSerialNumber() {
		return entityName;
	}

	/**
	 * Returns objectDigestInfo, the part encoded under tag [2].
	 */
	public TypedAlgorithmInfo getIssuerUniqueId() {
		return objectDigestInfo;
	}

	@Override
	public void encode(final Asn1Tag tag, final OutputStream os) throws IOException {
		final ASN1Sequence enc = new ASN1Sequence();
		// Each field gets a context tag in fixed order: [0] baseCertificateId, [1] entityName, [2]
		// objectDigestInfo.
		enc.addTagged(Asn1Tag.valueOf(0L), baseCertificateId);
		enc.addTagged(Asn1Tag.valueOf(1L), entityName);
		enc.addTagged(Asn1Tag.valueOf(2L), objectDigestInfo);
		enc.encode(tag, os);
	}

	public static TaggedIssuerInfo getInstance(final byte[] encoded) throws PKIXException {
		try {
			return (TaggedIssuerInfo) BerUtil.decode(TEMPLATE, encoded);
		} catch (final DecodingException e) {
			throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
		}
	}

	public static final Decoder2 TEMPLATE = new HolderTemplate();

}
