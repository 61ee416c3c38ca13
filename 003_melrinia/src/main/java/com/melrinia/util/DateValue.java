package com.melrinia.util;

import java.util.Calendar;
import java.util.Date;

/**
 * ASN.1 GeneralizedTime value.
 */
public class DateValue extends TimeValue {
    public static final Asn1Tag TAG = new Asn1Tag(Asn1Tag.UNIVERSAL, 24L);

    public static final Decoder2 DECODER = new GeneralizedTimeType();

    public Asn1Tag getTag() {
        return TAG;
    }

    /**
     * Milliseconds are set to zero, as the encoding keeps whole seconds only.
     */
    public DateValue(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.MILLISECOND, 0);
        setDate(calendar.getTime());
    }

    protected boolean isUtcTime() {
        return false;
    }

    public static DateValue decode(byte[] data) throws DecodingException {
        return (DateValue) BerUtil.decode(DECODER, data);
    }
}
