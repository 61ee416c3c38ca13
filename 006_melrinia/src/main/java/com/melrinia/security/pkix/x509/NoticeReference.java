/*
 * Holds an organization and a sequence of integer notice numbers, encoded as a two-element
 * sequence in that order. Instances come from the constructor, which checks the element types, or
 * from getInstance, which decodes bytes through TEMPLATE and turns a DecodingException into a
 * PKIXException. The number list can grow afterwards through addNoticeNumber.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

@SuppressWarnings("serial")
public class NoticeReference extends TaggedPrimitive {
	private final TaggedChoice organization;

    private final ASN1Sequence noticeNumbers;

    /**
     * Rejects a null organization or a null list, and any list holding an element that is not an
     * AsnInteger; a mismatch throws IOException.
     */
    public NoticeReference(final TaggedChoice organization, final ASN1Sequence noticeNumbers) throws IOException {
        super(NoticeReference.class);
        PKIXUtils.verifyNotNull(organization);
        this.organization = organization;

        PKIXUtils.verifyNotNull(noticeNumbers);
        if (!noticeNumbers.containsOnly(AsnInteger.class)) {
            throw new IOException("Invalid noticeNumbers type");
        }
        this.noticeNumbers = noticeNumbers;
    }

    public static NoticeReference getInstance(final byte[] encoded) throws PKIXException {
        try {
            return (NoticeReference) BerUtil.decode(TEMPLATE, encoded);
        } catch (final DecodingException e) {
            throw new PKIXException(2, e);
        }
    }

	public TaggedChoice getOrganization() {
		return organization;
	}

	public void addNoticeNumber(final AsnInteger noticeNumber) {
	    // Appends to the same sequence this instance encodes, so a later encode includes the new
	    // number.
	    noticeNumbers.add(noticeNumber);
	}

	/**
	 * Returns the held sequence itself, not a copy, so changes made through it show up in this
	 * object and in its encoding.
	 */
	public ASN1Sequence getNoticeNumbers() {
        return noticeNumbers;
    }

    /**
     * Positions start at 0. If the sequence's get throws ArrayIndexOutOfBoundsException for a bad
     * position, null is returned instead of the exception.
     */
    public AsnInteger getNoticeNumber(final int position) {
	    try {
	        return (AsnInteger) noticeNumbers.get(position);
	    } catch (final ArrayIndexOutOfBoundsException e) {
	        return null;
	    }
	}

    @Override
    public void encode(final Asn1Tag tag, final OutputStream os) throws IOException {
        final ASN1Sequence enc = new ASN1Sequence();
        enc.add(organization);
        // The notice numbers go in as one nested sequence, not as separate elements.
        enc.add(noticeNumbers);
        enc.encode(tag, os);
    }

    public static final Decoder2 TEMPLATE = new PairSequenceTemplate();

}
