/*
 * Holds a version, a digest OID-and-algorithm pair and an optional attribute set, and encodes them
 * as one sequence in that order. Version and digest info are checked for null at construction and,
 * being final, cannot be replaced afterwards. The attribute set may be null. The one-argument
 * constructor uses the shared zero version and no attributes.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class SignedDataInfo extends PrimitiveBase {
	/* Fields */
	private final AsnInteger version;
	private final OidAlgorithmInfo digestInfo;
	private final AttributeSet2 attributes;
	
	/* Constants */
	public static final AsnInteger zeroVersion = new AsnInteger(0L);
	
	/* Parser */
	public static final Decoder2 decoder = new EncryptedContentInfoDecoder();
	
	public SignedDataInfo(AsnInteger version, OidAlgorithmInfo digestInfo, AttributeSet2 attributes) {
		super(SignedDataInfo.class);
		// Attributes are left out of the null check because they are optional in the encoding.
		PKIXUtils.verifyNotNull(version, digestInfo);
		this.version = version;
		this.digestInfo = digestInfo;
		this.attributes = attributes;
	}
	
	public SignedDataInfo(OidAlgorithmInfo digestInfo) {
		this(zeroVersion, digestInfo, null);
	}
	
	public AsnInteger getVersion() {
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
			// Decoding failures surface as PKIXException with INCORRECT_DECODING_ASN1, the same
			// code OidAlgorithmInfo.decode uses.
			return (SignedDataInfo) BerUtil.decode(decoder, encoded);
		} catch (DecodingException ex) {
			throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, ex);
		}
	}

	@Override
	public void encode(Asn1Tag tag, OutputStream out) throws IOException {
		ASN1Sequence encoder = new ASN1Sequence();
		encoder.add(version);
		encoder.add(digestInfo);
		// Attributes go under context tag [1] through the if-present variant, since the
		// constructor allows them to be null.
		encoder.addTaggedIfPresent(Asn1Tag.valueOf(1L), attributes);
		encoder.encode(tag, out);
	}
}
