package com.melrinia.security.token.author.securetoken318;

import com.melrinia.security.token.author.securetoken318.AnyAsn1Object.Asn1Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * An ASN.1 element header: the element's tag, encoding form and length.
 */
public final class DerHeader {

	/**
	 * The tag of the element.
	 */
	final private Tag tag;

	/**
	 * The length in bytes of the element content; -1 means indefinite length.
	 */
	private long length;

	private final EncodingKind form;
	/**
	 * The cached encoded form of this header.
	 */
	private byte[] encoded;

	/**
	 * A negative length fails this assertion, so the indefinite-length branch in encode cannot be
	 * reached through this constructor.
	 */
	public DerHeader(Tag tag, EncodingKind form, long length) {
		this.tag = tag;
		this.form = form;
		Asn1Utils.assertTrue(length >= 0);
		this.length = length;
	}

	/**
	 * Encode the header to an output stream.
	 * @param out The stream to write to.
	 * @throws IOException If an I/O error occurred.
	 */
	public final void encode(OutputStream out) throws IOException {
		final DerHeader self = this;
		final byte[] encoding;
		{
			// The header bytes are cached after the first call. A copy is written each time.
			if (self.encoded != null) {
				encoding = Asn1Utils.copyBytes(self.encoded);
			} else {
				final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				// write tag and class indicator
				int firstOctet = 0;
				// First octet layout: class in bits 8-7, constructed flag 0x20, and the tag number
				// in the low five bits. For example, a constructed UNIVERSAL 16 gives 0x30.
				firstOctet |= self.tag.getTagClass().getValue() << 6;
				if (self.form.equals(EncodingKind.CONSTRUCTED))
					firstOctet |= 0x20;
				// Numbers 0 to 30 fit in the low five bits. 31 (0x1F) signals that the
				// high-tag-number form follows.
				if (self.tag.getNumber() <= 30) {
					// single octet header
					{
						firstOctet |= (self.tag.getNumber() & 0x1F);
						buffer.write((byte) firstOctet);
					}
				} else {
					// high tag number form: base-128 digits follow
					firstOctet |= 0x1F;
					BigInteger tagBits = BigInteger.valueOf(self.tag
							.getNumber());
					{
						buffer.write((byte) firstOctet);
						// This writes the base-128 digits of the tag number, most significant
						// first, with the continuation bit set on each. The last digit is written
						// below without it. For 200: 0x81 0x48.
						for (int i = (tagBits.bitLength() + 6) / 7 - 1; i > 0; i--) {
							{
								buffer.write((byte) (((self.tag.getNumber() >>> i
										* 7) & 0x7F) | 0x80));
							}
						}
						buffer
								.write((byte) (((int) self.tag.getNumber()) & 0x7F));
					}
				}
				// write the length
				{
					if (self.length == 0xFFffFFffFFffFFffL) {
						// indefinite length
						buffer.write((byte) 0x80);
					} else if (self.length <= 127) {
						// short form: 7 bits
						buffer.write((byte) self.length);
					} else {
						// Long form: for example, a length of 300 becomes 0x82 0x01 0x2C.
						final BigInteger bigLen = BigInteger
								.valueOf(self.length);
						Asn1Utils.assertTrue(bigLen.compareTo(BigInteger
								.valueOf(0)) != -1);
						final int numBits = bigLen.bitLength();
						final int numBytes0; // bytes needed, or 1 if bigLen is 0
						if (numBits == 0) {
							numBytes0 = 1;
						} else {
							numBytes0 = ((numBits + 7) / 8);
						}
						final byte[] bigLenContent0 = bigLen
								.toByteArray();
						// drop the leading sign byte that toByteArray may add
						final byte[] bigLenContent;
						// toByteArray adds a leading zero when the top bit of the magnitude is
						// set. For example, 200 gives {0x00, 0xC8}, and that byte must be dropped.
						if (numBytes0 == bigLenContent0.length) {
							bigLenContent = bigLenContent0;
						} else {
							Asn1Utils.assertTrue(numBytes0 == bigLenContent0.length - 1);
							Asn1Utils.assertTrue(bigLenContent0[0] == 0);
							bigLenContent = new byte[numBytes0];
							System.arraycopy(bigLenContent0,
									1, bigLenContent,
									0, numBytes0);
						}
						// long-form length begins with the count of length octets
						buffer.write((byte) (0x80 | bigLenContent.length));
						buffer.write(bigLenContent, 0, bigLenContent.length);
					}
				}
				self.encoded = buffer.toByteArray();
				encoding = Asn1Utils.copyBytes(self.encoded);
			}
		}
		out.write(encoding);
	}

	/**
	 * Two headers are equal if their lengths, forms and tags are equal.
	 */
	@Override
	public final boolean equals(Object obj) {
		boolean result;
		if (!(obj instanceof DerHeader)) {
			result = false;
		} else {
			final DerHeader that = (DerHeader) obj;
			if (this.length != that.length) {
				result = false;
			} else if (!this.form.equals(that.form)) {
				result = false;
			} else if (!this.tag.equals(that.tag)) {
				result = false;
			} else {
				result = true;
			}
		}
		return result;
	}

	/**
	 * The hash code is computed consistently with {@link #equals}.
	 */
	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (this.length ^ (this.length >>> 32));
		result = prime * result + this.form.hashCode();
		result = prime * result + this.tag.hashCode();
		return result;
	}
}
