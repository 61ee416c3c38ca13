package com.melrinia.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Decodes the ASN.1 time types (UTCTime, GeneralizedTime) from their digit strings.
 */
public abstract class TimeTypeBase implements Decoder2 {

    protected abstract Asn1Tag getTag();

    protected abstract boolean isUtcTime();

    protected abstract String getTypeName();

    protected abstract TimeValue createTime(Date date);

    public TaggedEncodable decode(InputStream in) throws DecodingException, IOException {
        return decode(getTag(), in);
    }

    public TaggedEncodable decode(Asn1Tag tag, InputStream in) throws DecodingException, IOException {
        try {
            Asn1Object header = new Asn1Object(in);
            header.checkTagAndForm(tag, TimeValue.UNIVERSAL_TAG_CLASS);
            byte[] text = new byte[(int) header.getLength()];
            BerUtil.readFully(text, in);
            return createTime(parse(new String(text, "US-ASCII")));
        } catch (DecodingException e) {
            throw new DecodingException(e, getTypeName());
        }
    }

    private Date parse(String s) throws DecodingException {
        int yearDigits = isUtcTime() ? 2 : 4;
        if (s.length() < yearDigits + 8)
            throw new DecodingException("Invalid time: " + s);
        int pos = 0;
        int year = digits(s, pos, yearDigits);
        pos += yearDigits;
        if (isUtcTime())
            year += year < 50 ? 2000 : 1900;
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.clear();
        cal.set(year, digits(s, pos, 2) - 1, digits(s, pos + 2, 2), digits(s, pos + 4, 2), digits(s, pos + 6, 2));
        pos += 8;
        if (pos + 2 <= s.length() && Character.isDigit(s.charAt(pos))) {
            cal.set(Calendar.SECOND, digits(s, pos, 2));
            pos += 2;
        }
        if (pos < s.length() && (s.charAt(pos) == '.' || s.charAt(pos) == ',')) {
            int end = ++pos;
            while (end < s.length() && Character.isDigit(s.charAt(end)))
                end++;
            String fraction = (s.substring(pos, end) + "000").substring(0, 3);
            cal.set(Calendar.MILLISECOND, digits(fraction, 0, 3));
            pos = end;
        }
        if (pos < s.length() && s.charAt(pos) == 'Z') {
            pos++;
        } else if (pos + 5 <= s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) {
            int offset = (digits(s, pos + 1, 2) * 60 + digits(s, pos + 3, 2)) * 60000;
            cal.add(Calendar.MILLISECOND, s.charAt(pos) == '+' ? -offset : offset);
            pos += 5;
        } else if (isUtcTime() || pos < s.length()) {
            throw new DecodingException("Invalid time zone: " + s);
        }
        if (pos != s.length())
            throw new DecodingException("Invalid time: " + s);
        return cal.getTime();
    }

    private static int digits(String s, int pos, int count) throws DecodingException {
        int v = 0;
        for (int i = pos; i < pos + count; i++) {
            if (i >= s.length() || !Character.isDigit(s.charAt(i)))
                throw new DecodingException("Invalid time: " + s);
            v = v * 10 + (s.charAt(i) - '0');
        }
        return v;
    }
}
