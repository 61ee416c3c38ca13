/*
 * Holds a certificate's validity period as two Time values and converts it to and from a
 * two-element sequence. The decoder reads two Time slots in order, notBefore then notAfter, and
 * passes them to the constructor; encode writes them back in that order. checkValidity compares a
 * given Date against both bounds.
 */
package com.melrinia.security.file.iit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;

public class Validity extends AbstractSequence {
    /**
     * <pre>
     * Validity ::= SEQUENCE {
     *      notBefore      Time,
     *      notAfter       Time  }
     * </pre>
     */
    public final static TypeReader DECODER = new ValidityDecoder();

    private final Time notBefore;
    private final Time notAfter;

    public Validity(final Time notBefore, final Time notAfter) {
        super(Validity.class);
        logInfo("notBefore = " + notBefore + ", notAfter = " + notAfter);

        HashUtils.validate(notBefore, notAfter);

        this.notBefore = notBefore;
        this.notAfter = notAfter;
    }

    public final Time getNotBefore() {
        return notBefore;
    }

    public final Time getNotAfter() {
        return notAfter;
    }

    /**
     * Both comparisons are strict, so a date equal to notBefore or notAfter passes. The expiry
     * check runs first: a date after notAfter throws CertificateExpiredException before notBefore
     * is looked at.
     */
    public final void checkValidity(final Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        logInfo("date = " + date);
        if (date.after(notAfter.getDate())) {
            throw new CertificateExpiredException();
        } else if (date.before(notBefore.getDate())) {
            throw new CertificateNotYetValidException();
        }
    }

    @Override
    public final void encode(final TypeTag taggingTag, final OutputStream output) throws IOException {
        final Asn1Stream sequence = new Asn1Stream();
        sequence.add(notBefore);
        sequence.add(notAfter);
        sequence.encode(taggingTag, output);
    }

    @Override
    public String toString() {
        // Prints the Date from each Time rather than the Time objects.
        return "Validity [notBefore=" + notBefore.getDate() + ", notAfter=" + notAfter.getDate() + "]";
    }

    static final class ValidityDecoder extends AbstractSequenceDecoder {
        public ValidityDecoder() {
            super();
            // The two identical slots are told apart only by position: get(0) is notBefore, get(1)
            // is notAfter.
            template.add(Time.decoder);
            template.add(Time.decoder);
        }

        @Override
        public final Encodable decode(final TypeTag taggingTag, final InputStream input) throws IOException {
            final Asn1Stream sequence = decodeSequence(taggingTag, input);
            return new Validity((Time) sequence.get(0), (Time) sequence.get(1));
        }
    }
}
