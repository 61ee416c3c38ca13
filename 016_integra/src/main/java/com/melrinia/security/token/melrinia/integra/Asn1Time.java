/*
 * Wraps a time value as either UTCTime or GeneralizedTime. When built from a Date it chooses the
 * format by year, and when parsed it chooses by the decoded tag. The tag comes from the timeType
 * flag, while the encoding and the date come from the held TimeValue, so the two must agree. The
 * parser decodes through a CHOICE of the two formats and reads back which one matched.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TimeValue;
import com.melrinia.util.TimestampMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Значение времени в формате utcTime или generalizedTime
 * 
 * @see BaseCodec
 * @see Decoder2
 * 
 */
public class Asn1Time extends BaseCodec {

    public static final TimeParser PARSER = new TimeParser();

    /**
     * Decides which tag getTag reports, and is set together with time so that the two stay
     * consistent.
     */
    private TimeType timeType;
    private TimeValue time;

    public Asn1Time() {
        // Uses the current moment.
        this(new Date());
    }

    private Asn1Time(Date d) {
        super(Asn1Time.class);
        debug("d = " + d);

        // The year is read in GMT rather than the default time zone, so the cut-off depends only
        // on the instant and not on the host's settings.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTime(d);

        // Years up to and including 2049 use UTCTime and later years use GeneralizedTime; for
        // example 2049 gives UTC_TIME and 2050 gives GENERALIZED_TIME.
        if (cal.get(Calendar.YEAR) <= 2049) {
            timeType = TimeType.UTC_TIME;
            time = new TimestampMessage(d);
        } else {
            timeType = TimeType.GENERALIZED_TIME;
            time = new ASN1GeneralizedTime(d);
        }
    }

    /**
     * The caller must pass a type that matches the value's format, since getTag relies on the type
     * while encode relies on the value.
     */
    Asn1Time(TimeType type, TimeValue time) {
        super(Asn1Time.class);
        debug("type = " + type + ", time = " + time);

        this.timeType = type;
        this.time = time;
    }

    /**
     * Возвращает время
     */
    public final Date getDate() {
        return time.getDate();
    }

    @Override
    public final Asn1Tag getTag() {
        return timeType == TimeType.UTC_TIME ? TimestampMessage.TAG : ASN1GeneralizedTime.TAG;
    }

    @Override
    public final void encode(Asn1Tag implicitTag, OutputStream os) throws IOException {
        // The encoding comes from the held value alone; timeType plays no part here.
        time.encode(implicitTag, os);
    }

    @Override
    public String toString() {
        return time.getDate().toString();
    }

    static final class TimeParser implements Decoder2 {

        private final EncodedWrapper.AsnChoice choiceParser;

        /**
         * Создаёт экземпляр парсера для utcTime и geaneralizedTime
         */
        public TimeParser() {
            choiceParser = new EncodedWrapper.AsnChoice();
            // Both formats go into one CHOICE, so matchesTag accepts either tag.
            choiceParser.addAlternative(TimestampMessage.SERIALIZER);
            choiceParser.addAlternative(ASN1GeneralizedTime.DECODER);
        }

        @Override
        public final boolean matchesTag(Asn1Tag tag) {
            return choiceParser.matchesTag(tag);
        }

        @Override
        public final TaggedEncodable decode(InputStream is) throws DecodingException, IOException {
            final EncodedWrapper choice = (EncodedWrapper) choiceParser.decode(is);
            // Anything whose tag is not this TimestampMessage.TAG instance is taken as GeneralizedTime.
            if (choice.getTag() == TimestampMessage.TAG)
                return new Asn1Time(TimeType.UTC_TIME, (TimeValue) choice.getContent());
            // Reached for any tag other than TimestampMessage.TAG, which here means the
            // GeneralizedTime alternative.
            return new Asn1Time(TimeType.GENERALIZED_TIME, (TimeValue) choice.getContent());
        }

        @Override
        public final TaggedEncodable decode(Asn1Tag tag, InputStream is) throws DecodingException, IOException {
            // The given tag is ignored, and the value is read with its own tag through the choice.
            return decode(is);
        }

    }

    /**
     * формат времени
     */
    public enum TimeType {
        /**
         * для лет до 2049 включительно
         */
        UTC_TIME,
        /**
         * для лет позже 2049
         */
        GENERALIZED_TIME
    }

}
