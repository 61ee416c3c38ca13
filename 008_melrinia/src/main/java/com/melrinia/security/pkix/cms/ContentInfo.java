/*
 * Pairs a content-type OID with its content, which is stored undecoded as an AnyValue and decoded
 * only when asked for. The general constructor keeps an AnyValue as given; any other value is
 * encoded to bytes and decoded back as AnyValue. The convenience constructors pick the OID from
 * the argument type. getContent, getSignedData and getEnvelopedData choose a decoder by comparing
 * the stored OID with the constants, and encode writes the OID followed by the content under
 * context tag 0.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.TaggedEncodable;

import com.melrinia.crl.AnyValue;
import com.melrinia.crl.Asn1Codec;
import com.melrinia.crl.Asn1Value;
import com.melrinia.crl.BasicResponseException;
import com.melrinia.crl.Decoder;
import com.melrinia.crl.HashValue;
import com.melrinia.crl.Logger;
import com.melrinia.crl.ObjectId;
import com.melrinia.crl.Sequence;
import com.melrinia.crl.Tag;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.AbstractAsn1Object;

import java.io.IOException;
import java.io.OutputStream;

public class ContentInfo extends AbstractAsn1Object {

	/**
	 * The five constants share one prefix and differ only in the last arc (1, 2, 3, 5, 6), which
	 * getContent uses to pick a decoder.
	 */
	public static final ObjectId OID_DATA = new ObjectId(new long[] { 1, 2, 840,
			113549, 1, 7, 1 });

	public static final ObjectId OID_SIGNED_DATA = new ObjectId(new long[] { 1,
			2, 840, 113549, 1, 7, 2 });
	
	public static final ObjectId OID_ENVELOPED_DATA = new ObjectId(new long[] { 1,
		2, 840, 113549, 1, 7, 3 });

	public static final ObjectId OID_DIGESTED_DATA = new ObjectId(new long[] {
			1, 2, 840, 113549, 1, 7, 5 });

	public static final ObjectId OID_ENCRYPTED_DATA = new ObjectId(new long[] {
			1, 2, 840, 113549, 1, 7, 6 });

	// Fields

	/** The OID of the content. */
	private final ObjectId contentType;
	/** The content, kept as an undecoded AnyValue. */
	private AnyValue contentValue;
	// Constructors

	public ContentInfo(ObjectId oid, Asn1Value value) {
		super(ContentInfo.class);
		contentType = oid;
		// A null value leaves contentValue null, which hasContent then reports as false.
		if (value != null) {
			if (value instanceof AnyValue) {
				contentValue = (AnyValue) value;
			} else {
				try {
					// Encoding and then decoding the bytes as AnyValue gives every content the
					// same representation, so later decodeAs calls work the same way whatever type
					// was passed in.
					contentValue = AnyValue.decode(Asn1Codec.encodeToBytes(value));
				} catch (BasicResponseException e) {
					// If that round trip fails, only a warning is logged and contentValue stays
					// null, so the object is still built but carries no content.
					Logger.warn("InvalidBERException while converting TaggedEncodable to ASN1Any");
				}
				;
			}
		}
	}

	public ContentInfo(byte[] data) {
		// Raw bytes are wrapped in a HashValue under OID_DATA, and getContent reads them back with
		// HashValue.decoder.
		this(OID_DATA, new HashValue(data));
	}

	public ContentInfo(SignedData signedData) {
		this(OID_SIGNED_DATA, signedData);
	}

	public ContentInfo(EnvelopedData envData) {
		this(OID_ENVELOPED_DATA, envData);
		
	}
	public ContentInfo(DigestedData digData) {
		this(OID_DIGESTED_DATA, digData);
	}

	public ContentInfo(EncryptedData encData) {
		this(OID_ENCRYPTED_DATA, encData);
	}

	public ObjectId getContentType() {
		return contentType;
	}

	public boolean hasContent() {
		if (contentValue != null) {
			return true;
		} else {
			return false;
		}
	}

	public Asn1Value getContent() throws PKIXException {
		try {
			Asn1Value content = null;
			// For example, a ContentInfo built from a SignedData carries OID_SIGNED_DATA and is
			// decoded with SignedData.decoder. For the five known OIDs contentValue must be
			// present (see hasContent), while an unknown OID returns the stored AnyValue
			// unchanged.
			if (contentType.equals(OID_DATA)) {
				content = contentValue.decodeAs(HashValue.decoder);
			} else if (contentType.equals(OID_SIGNED_DATA)) {
				content = contentValue.decodeAs(SignedData.decoder);
			}else if (contentType.equals(OID_ENVELOPED_DATA)) {
					content = contentValue.decodeAs(EnvelopedData.decoder);
			} else if (contentType.equals(OID_DIGESTED_DATA)) {
				content = contentValue.decodeAs(DigestedData.decoder);
			} else if (contentType.equals(OID_ENCRYPTED_DATA)) {
				content = contentValue.decodeAs(EncryptedData.decoder);
			} else {
				content = contentValue;
			}
			return content;
		} catch (BasicResponseException e) {
			throw new PKIXException(e);
		}
	}

	public SignedData getSignedData() throws PKIXException {
		SignedData signedData = null;
		// Unlike getContent, a type mismatch is an error here rather than a fallback to the raw
		// value.
		if (contentType.equals(OID_SIGNED_DATA)) {
			try {
				signedData = (SignedData) contentValue.decodeAs(SignedData.decoder);
			} catch (BasicResponseException e) {
				throw new PKIXException(e);
			}
		} else {
			throw new PKIXException("It is not a SIGNED_DATA");
		}
		return signedData;
	}
	public EnvelopedData getEnvelopedData() throws PKIXException {
		EnvelopedData signedData = null;
		// Same pattern as getSignedData, limited to the enveloped-data OID.
		if (contentType.equals(OID_ENVELOPED_DATA)) {
			try {
				signedData = (EnvelopedData) contentValue.decodeAs(EnvelopedData.decoder);
			} catch (BasicResponseException e) {
				throw new PKIXException(e);
			}
		} else {
			throw new PKIXException("It is not an ENVELOPED_DATA");
		}
		return signedData;
	}

	public AnyValue getRawContent() {
		return contentValue;
	}

	// static fields and methods

	public static final Decoder decoder = new ContentInfoDecoder();

	public static ContentInfo decode(final byte[] data)
			throws PKIXException {
		try {
			// Decoder failures become PKIXException code 2, the same code the other decode helpers
			// here use.
			return (ContentInfo) Asn1Codec.decode(decoder, data);
		} catch (BasicResponseException e) {
			throw new PKIXException(2, e);
		}
	}

	// ASN1Encodable

	@Override
	public void encode(Tag thisTag, OutputStream output) throws IOException {
		Sequence contentInfo = new Sequence();
		contentInfo.add(contentType);
		// The content follows the OID under context tag 0, so decoding must expect tag 0 in the
		// second position.
		contentInfo.addTagged(Tag.tagged(0L), contentValue);
		contentInfo.encode(thisTag, output);
	}
}
