package com.melrinia.security.pkix.x509;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.primitive.Time;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Calendar;
import java.util.Date;

/**
 * Grammar:
 * <pre>
 * Validity ::= SEQUENCE {
 *      notBefore      Time,
 *      notAfter       Time
 * }
 * </pre>
 * <p/>
 * Time::= CHOICE {
 * utcTime        UTCTime,
 * generalTime    GeneralizedTime
 * }
 */
public class Validity extends PrimitiveBase {

    private final Time notBefore;
    private final Time notAfter;

    public static final Decoder2 DECODER = new ValidityDecoder();

    /**
     * Each Date is wrapped in a Time; null arguments are rejected.
     */
    public Validity(Date notBefore, Date notAfter) {
        super(Validity.class);
        debug("notBefore = " + notBefore + ", notAfter = " + notAfter);
        PKIXUtils.verifyNotNull(notBefore, notAfter);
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
     * The period starts now with milliseconds cleared and lasts validTime ms; for example 86400000
     * gives a period ending exactly one day after the start.
     */
    public Validity(long validTime) {
        super(Validity.class);
        debug("validTimeMs = " + validTime);

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MILLISECOND, 0);
        Date from = cal.getTime();
        long toTime = from.getTime() + validTime;
        Date to = new Date(toTime);

        this.notBefore = new Time(from);
        this.notAfter = new Time(to);
    }

    public Time getNotBefore() {
        return notBefore;
    }

    public Time getNotAfter() {
        return notAfter;
    }

    /**
     * Check validity at time
     *
     * @param time - time to check validity
     * @return true if cert is valid in this time
     */
    public boolean isValidAt(Time time) {
        debug("when = " + time);
        Date when = time.getDate();
        if (when.before(notBefore.getDate()) ||
                when.after(notAfter.getDate()))
            return false;
        return true;
    }

    /**
     * Checks that the given date is within the certificate's
     * validity period.  In other words, this determines whether the
     * certificate would be valid at the given date/time.
     *
     * @param date the Date to check against to see if this certificate
     *             is valid at that date/time.
     * @throws CertificateExpiredException if the certificate has expired
     *                                     with respect to the <code>date</code> supplied.
     * @throws CertificateNotYetValidException
     *                                     if the certificate is not yet valid with respect to the
     *                                     <code>date</code> supplied.
     */
    public void checkValidity(Date date)
            throws CertificateExpiredException,
            CertificateNotYetValidException {
        // Expiry is checked first, with the bounds inclusive as in isValidAt.
        debug("date = " + date);
        if (date.after(notAfter.getDate())) {
            throw new CertificateExpiredException();
        }
        if (date.before(notBefore.getDate())) {
            throw new CertificateNotYetValidException();
        }
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException {
        ASN1Sequence seq = new ASN1Sequence();
        seq.add(notBefore);
        seq.add(notAfter);
        seq.encode(tag, out);
    }

    /**
     * Wraps decoding failures in PKIXException with code 2.
     */
    public static Validity decode(byte[] value) throws PKIXException {
        try {
            return (Validity) BerUtil.decode(DECODER, value);
        } catch (DecodingException e) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }

    @Override
    public String toString() {
        return "Validity [notBefore=" + notBefore.getDate() +
                ", notAfter=" + notAfter.getDate() + "]";
    }

}
