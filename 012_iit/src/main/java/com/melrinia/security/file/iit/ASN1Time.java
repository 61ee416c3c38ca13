package com.melrinia.security.file.iit;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Base of the ASN.1 time types: UTCTime (tag 23, YYMMDDHHMMSSZ) and GeneralizedTime (tag 24,
 * YYYYMMDDHHMMSS[.fff]Z), both in UTC.
 */
public abstract class ASN1Time extends ASN1Structure {
    static final long UTC_TIME = 23;
    static final long GENERALIZED_TIME = 24;

    private Date date;

    protected final void setDate(final Date date) {
        HashUtils.validate(date);
        this.date = new Date(date.getTime());
    }

    public final Date getDate() {
        return new Date(date.getTime());
    }

    protected abstract boolean isConstructed();

    @Override
    public void encode(final TypeTag type, final OutputStream out) throws IOException {
        byte[] text = format(tag().getNumber(), date).getBytes(StandardCharsets.US_ASCII);
        new Asn1Reader(type, EncodingForm.PRIMITIVE, text.length).encode(out);
        out.write(text);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof ASN1Time && tag().equals(((ASN1Time) other).tag()) && date.equals(((ASN1Time) other).date);
    }

    @Override
    public String toString() {
        return format(tag().getNumber(), date);
    }

    private static SimpleDateFormat formatter(final String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }

    static String format(final long tagNumber, final Date date) {
        return formatter(tagNumber == UTC_TIME ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'").format(date);
    }

    /**
     * Reads the text of a UTCTime or GeneralizedTime (tagNumber 23 or 24) in its Z form; the
     * fractions of a second of a GeneralizedTime are kept to the millisecond.
     */
    static Date parse(final long tagNumber, final String text) throws DecodingException {
        try {
            if (!text.endsWith("Z")) {
                throw new DecodingException("Time must be in UTC: " + text);
            }
            String body = text.substring(0, text.length() - 1);
            if (tagNumber == UTC_TIME) {
                SimpleDateFormat utc = formatter(body.length() == 10 ? "yyMMddHHmm" : "yyMMddHHmmss");
                utc.set2DigitYearStart(formatter("yyyy").parse("1950"));
                return utc.parse(body);
            }
            int dot = body.indexOf('.');
            Date whole = formatter("yyyyMMddHHmmss").parse(dot < 0 ? body : body.substring(0, dot));
            if (dot < 0) {
                return whole;
            }
            String fraction = (body.substring(dot + 1) + "00").substring(0, 3);
            return new Date(whole.getTime() + Integer.parseInt(fraction));
        } catch (ParseException | NumberFormatException e) {
            throw new DecodingException("Invalid time: " + text);
        }
    }
}
