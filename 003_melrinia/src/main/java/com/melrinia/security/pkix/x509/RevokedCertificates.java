package com.melrinia.security.pkix.x509;

import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.BerUtil;
import com.melrinia.security.pkix.primitive.ConstructedSequence;

public class RevokedCertificates extends ConstructedSequence {

	public RevokedCertificates() {
		super(RevokedCertificates.class);
	}

	RevokedCertificates(ASN1Sequence s) {
		super(s, RevokedCertificates.class);
	}

	public RevokedCertificates(RevokedCertificates... items) {
		super(RevokedCertificates.class);
		// Null lists are skipped and duplicates are kept. Elements keep the argument order, then
		// each list's own order.
		for (RevokedCertificates i : items) {
			if (i != null) {
				for (int j = 0; j < i.size(); j++) {
					this.elements.add(i.get(j));
				}
			}
		}
	}


	public boolean contains(RevokedCertificate expected) {
		debug("expected = " + expected);
		boolean contains = false;
		for (int i = 0; i < elements.size(); i++) {
			RevokedCertificate s = (RevokedCertificate) elements.get(i);
			// Matching uses equals and stops at the first hit. An empty list returns false.
			if (s.equals(expected)) {
				contains = true;
				break;
			}
		}
		return contains;
	}

	/**
	 * This method returns a RevokedCertificate object corresponding to user certificate with
	 * the specified serial number. If there are many instances of the RevokedCertificate with the
	 * specified serial number in RevokedCertificates, then the latest RevokedCertificate is returned.
	 *
	 * @param certSN CertificateSerialNumber to be searched for.
	 * @return RevokedCertificate with the specified serial number, or null if there is none.
	 */
	public RevokedCertificate getRevokedCertificate(AsnInteger certSN) {
		debug("certSN = " + certSN);
		RevokedCertificate revoked = null;
		for (int i = 0; i < elements.size(); i++) {
			RevokedCertificate s = (RevokedCertificate) get(i);
			if (s.getCertSN().equals(certSN)) {
				if (revoked == null) {
					revoked = s;
				}
				else {
					// The comparison is strictly after, so when dates are equal the earlier entry
					// in the list wins.
					if (s.getRevocationDate().isAfter(revoked.getRevocationDate())) {
						revoked = s;
					}
				}
			}
		}
		return revoked;
	}


	/**
	 * @return true if any entry of this list has CRL entry extensions.
	 */
	public boolean hasCrlEntryExtensions() {
		boolean result = false;
		for (int i=0; i<elements.size(); i++) {
			RevokedCertificate s = (RevokedCertificate) get(i);
			// Stops at the first entry that has extensions. An empty list returns false.
			if (s.getExtensions() != null) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	public static RevokedCertificates decode(byte[] value)
			throws DecodingException {
		// Unlike the other decode methods here, DecodingException reaches the caller unwrapped.
		return (RevokedCertificates) BerUtil.decode(DECODER, value);
	}

	public static final Decoder2 DECODER = new RevokedCertificatesDecoder();

	@Override
	public String toString() {
		return "RevokedCertificates [sequence=" + elements + "]";
	}

}
