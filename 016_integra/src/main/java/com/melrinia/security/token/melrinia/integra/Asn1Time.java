package com.melrinia.security.token.melrinia.integra;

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
 * @see Asn1Codec
 * 
 */
public class Asn1Time extends BaseCodec {

    public static final TimeParser PARSER = new TimeParser();

    private TimeType timeType;
    private TimeValue time;

    public Asn1Time() {
        this(new Date());
    }

    private Asn1Time(Date d) {
        super(Asn1Time.class);
        describe("d = " + d);

        // The year is taken in GMT, so the choice of format does not depend on the local time
        // zone.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTime(d);

        // UTCTime holds only a two-digit year, so years up to 2049 use it and later years switch
        // to GeneralizedTime.
        if (cal.get(Calendar.YEAR) <= 2049) {
            timeType = TimeType.UTC_TIME;
            time = new UtcTime(d);
        } else {
            timeType = TimeType.GENERALIZED_TIME;
            time = new Asn1GeneralizedTime(d);
        }
    }

    /**
     * timeType must agree with the class of time, because getTag picks the tag from timeType
     * alone.
     */
    Asn1Time(TimeType type, TimeValue time) {
        super(Asn1Time.class);
        describe("type = " + type + ", time = " + time);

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
        return timeType == TimeType.UTC_TIME ? UtcTime.TAG : Asn1GeneralizedTime.TAG;
    }

    @Override
    public final void writeTo(Asn1Tag implicitTag, OutputStream os) throws IOException {
        time.encode(implicitTag, os);
    }

    @Override
    public String toString() {
        return time.getDate().toString();
    }

    static final class TimeParser implements Asn1Codec {

        private final EncodedWrapper.AsnChoice choiceParser;

        /**
         * Создаёт экземпляр парсера для utcTime и geaneralizedTime
         */
        public TimeParser() {
            choiceParser = new EncodedWrapper.AsnChoice();
            choiceParser.addAlternative(UtcTime.DECODER);
            choiceParser.addAlternative(Asn1GeneralizedTime.DECODER);
        }

        @Override
        public final boolean matches(Asn1Tag tag) {
            return choiceParser.matches(tag);
        }

        @Override
        public final Asn1Value parse(InputStream is) throws Asn1Exception, IOException {
            final EncodedWrapper choice = (EncodedWrapper) choiceParser.parse(is);
            // Anything whose tag is not this UtcTime.TAG instance is taken as GeneralizedTime.
            if (choice.getTag() == UtcTime.TAG)
                return new Asn1Time(TimeType.UTC_TIME, (TimeValue) choice.getContent());
            return new Asn1Time(TimeType.GENERALIZED_TIME, (TimeValue) choice.getContent());
        }

        @Override
        public final Asn1Value parse(Asn1Tag tag, InputStream is) throws Asn1Exception, IOException {
            // The choice reads the tag from the stream itself, so the tag argument is not used.
            return parse(is);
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
