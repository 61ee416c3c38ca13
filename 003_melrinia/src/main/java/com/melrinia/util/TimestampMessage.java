/*
 * Holds a date as an ASN.1 value with universal tag 23 that reports itself as UTC time, and
 * decodes one from BER bytes.
 */
package com.melrinia.util;

import java.util.Calendar;
import java.util.Date;

public class TimestampMessage extends TimeValue {
    public static final Asn1Tag TAG = new Asn1Tag(Asn1Tag.UNIVERSAL, 23L);

    public Asn1Tag getTag() {
        return TAG;
    }

    public TimestampMessage(Date date){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Drops milliseconds, so 12:00:00.750 is kept as 12:00:00.000.
        calendar.set(Calendar.MILLISECOND, 0);
        setDate(calendar.getTime());
    }

    protected boolean isUtcTime() {
        return true;
    }

    public static final Decoder2 SERIALIZER = new Asn1UtcTimeType();
    
    public static TimestampMessage deserialize(byte[] data) throws DecodingException {
        // The cast fails if the decoder yields another type.
        return (TimestampMessage) BerUtil.decode(SERIALIZER, data);
    }
}
