package com.melrinia.security.pkix.primitive;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.DateValue;
import com.melrinia.security.asn1.TimeValue;
import com.melrinia.security.asn1.UTCTime;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 
 * 
 * <code><pre>
 * -- UTCTime up to end of 2049
 * Time ::= CHOICE 
 * {
 *       utcTime        UTCTime,
 *       generalTime    DateValue
 * }
 * 
 * </pre></code>
 */
public class Time extends AbstractPrimitive
{
    private Time.Type type;

    private TimeValue value;

    public static final TimeDecoder DECODER = new TimeDecoder();

    /**
     * Years up to and including 2049 use UTCTime; later years use DateValue.
     */
    public static final int UTC_YEAR_LIMIT = 2049;

    public Time()
    {
        this(new Date());
    }

    public Time(Date date )
    {
        super(Time.class);

        // The year is taken in GMT, so the local time zone cannot move the choice. For example,
        // 2049-12-31T23:00Z is UTCTime, while 2050-01-01T00:00Z is DateValue.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTime(date);
        if (cal.get(Calendar.YEAR) <= UTC_YEAR_LIMIT)
        {
            type = Type.UTC_TIME;
            value = new UTCTime(date);
        }
        else
        {
            type = Type.GENERALIZED_TIME;
            value = new DateValue(date);
        }
    }

    /**
     * Used by TimeDecoder. The caller must pass a value whose class matches the given type,
     * otherwise getTag and the typed getters disagree.
     */
    Time(Type type, TimeValue value)
    {
        super(Time.class);

        this.type = type;
        this.value = value;
    }

    public Type getType()
    {
        return type;
    }

    /**
     * This throws ClassCastException when the value is a DateValue, so check getType first.
     */
    public UTCTime getUtcTime()
    {
        return (UTCTime)value;
    }

    public DateValue getGeneralizedTime()
    {
        // This throws ClassCastException when the value is a UTCTime.
        return (DateValue)value;
    }

    public boolean isAfter(Time given)
    {
        return getDate().after(given.getDate());
    }

    public boolean isBefore(Time given)
    {
        return getDate().before(given.getDate());
    }

    public Date getDate()
    {
        return value.getDate();
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException
    {
        value.encode(tag, out);
    }

    @Override
    public Asn1Tag getTag()
    {
        // The tag follows the stored type, not the runtime class of the value.
        if (type == Type.UTC_TIME)
        {
            return UTCTime.TAG;
        }
        else
        {
            return DateValue.TAG;
        }
    }

    @Override
    public String toString()
    {
        return value.getDate().toString();
    }

    public enum Type
    {
        UTC_TIME,
        GENERALIZED_TIME;

        public static Time.Type[] getValues()
        {
            return Time.Type.values().clone();
        }
    }
}
