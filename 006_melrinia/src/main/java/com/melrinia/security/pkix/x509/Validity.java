/*
 * Holds a certificate's notBefore and notAfter bounds as final Time fields, built from Dates, from
 * Times or from a duration counted from now. isValidAt and checkValidity compare through
 * Time.getDate and treat both bounds as inclusive. Encoding writes notBefore then notAfter as a
 * sequence, and decode reads bytes back through TEMPLATE, rethrowing decoding failures as
 * PKIXException.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.primitive.Time;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Calendar;
import java.util.Date;

/**
 * Time interval during which the certificate is valid
 * 
 */
public class Validity extends TaggedPrimitive {

	private final Time notBefore;
	private final Time notAfter;

	public Validity(Date notBefore, Date notAfter) {
		super(Validity.class);

		debug("notBefore = " + notBefore + ", notAfter = " + notAfter);

		PKIXUtils.verifyNotNull(notBefore, notAfter);

		// The Date overload wraps each value in a new Time object, while the Time overload stores
		// the given instances directly.
		this.notBefore = new Time(notBefore);
		this.notAfter = new Time(notAfter);
	}

	public Validity(Time notBefore, Time notAfter) {
		super(Validity.class);

		debug("notBefore = " + notBefore + ", notAfter = " + notAfter);

		PKIXUtils.verifyNotNull(notBefore, notAfter);

		this.notBefore = notBefore;
		this.notAfter = notAfter;
	}

	/**
	 * Creates validity period, starting from the current moment.
	 * 
	 * @param validTimeMs
	 *            validity period, in milliseconds
	 */
	public Validity(long validTimeMs) {
		super(Validity.class);

		debug("validTimeMs = " + validTimeMs);

		Calendar calendar = Calendar.getInstance();
		// Only the milliseconds are cleared, so notBefore is the current second: for example,
		// 12:00:00.750 becomes 12:00:00.000.
		calendar.set(Calendar.MILLISECOND, 0);

		Date notBefore = calendar.getTime();
		// notAfter is notBefore plus validTimeMs, so a value of 86400000 gives a bound exactly one
		// day later.
		Date notAfter = new Date(notBefore.getTime() + validTimeMs);

		this.notBefore = new Time(notBefore);
		this.notAfter = new Time(notAfter);
	}

	public Time getNotBefore() {
		return notBefore;
	}

	public Time getNotAfter() {
		return notAfter;
	}

	public boolean isValidAt(Time when) {

		debug("when = " + when);

		Date date = when.getDate();
		// A date equal to either bound counts as valid, and only strictly earlier or strictly
		// later dates fail.
		return !(date.before(notBefore.getDate()) || date.after(notAfter
				.getDate()));
	}

	public void checkValidity(Date date) throws CertificateExpiredException,
			CertificateNotYetValidException {

		debug("date = " + date);

		// Dates equal to a bound pass both checks, which matches isValidAt, and expiry is tested
		// before the start bound.
		if (date.after(notAfter.getDate())) {
			throw new CertificateExpiredException();
		}

		if (date.before(notBefore.getDate())) {
			throw new CertificateNotYetValidException();
		}
	}

	@Override
	public void encode(Asn1Tag tag, OutputStream stream) throws IOException {
		ASN1Sequence collector = new ASN1Sequence();
		collector.add(notBefore);
		collector.add(notAfter);
		collector.encode(tag, stream);
	}

	public static final Decoder2 TEMPLATE = new ValidityDecoder();

	public static Validity decode(byte[] encoded) throws PKIXException {
		try {
			return (Validity) BerUtil.decode(TEMPLATE, encoded);
		} catch (DecodingException e) {
			throw new PKIXException(2, e);
		}
	}

	@Override
	public String toString() {
		return "Validity [notBefore=" + notBefore.getDate() + ", notAfter="
				+ notAfter.getDate() + "]";
	}

}
