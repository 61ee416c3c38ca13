package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Decoder2;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.IntegerValue;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

@SuppressWarnings("serial")
public class NoticeReference extends TaggedPrimitive {
	private final TaggedChoice organization;

    private final ASN1Encoder noticeNumbers;

    /**
     * Rejects a null organization or a null list, and any list holding an element that is not an
     * IntegerValue; a mismatch throws IOException.
     */
    public NoticeReference(final TaggedChoice organization, final ASN1Encoder noticeNumbers) throws IOException {
        super(NoticeReference.class);
        PKIXUtils.verifyNotNull(organization);
        this.organization = organization;

        PKIXUtils.verifyNotNull(noticeNumbers);
        if (!noticeNumbers.containsOnly(IntegerValue.class)) {
            throw new IOException("Invalid noticeNumbers type");
        }
        this.noticeNumbers = noticeNumbers;
    }

    public static NoticeReference getInstance(final byte[] encoded) throws PKIXException {
        try {
            return (NoticeReference) ASN1Decoder2.decode(TEMPLATE, encoded);
        } catch (final ASN1Exception e) {
            // Decode failures are wrapped with code 2, like the other getInstance methods.
            throw new PKIXException(2, e);
        }
    }

	public TaggedChoice getOrganization() {
		return organization;
	}

	/**
	 * Appends to the same list that getNoticeNumbers returns.
	 */
	public void addNoticeNumber(final IntegerValue noticeNumber) {
	    noticeNumbers.add(noticeNumber);
	}

	public ASN1Encoder getNoticeNumbers() {
        return noticeNumbers;
    }

    /**
     * A position outside the list yields null instead of an exception.
     */
    public IntegerValue getNoticeNumber(final int position) {
	    try {
	        return (IntegerValue) noticeNumbers.get(position);
	    } catch (final ArrayIndexOutOfBoundsException e) {
	        return null;
	    }
	}

    @Override
    public void encode(final ASN1Tag tag, final OutputStream os) throws IOException {
        // Written as a sequence: organization first, then the number list.
        final ASN1Encoder enc = new ASN1Encoder();
        enc.add(organization);
        enc.add(noticeNumbers);
        enc.encode(tag, os);
    }

    public static final ASN1Decoder TEMPLATE = new PairSequenceTemplate();

}
