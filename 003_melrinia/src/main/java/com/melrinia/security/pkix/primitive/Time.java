package com.melrinia.security.pkix.primitive;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.DateValue;
import com.melrinia.util.TimeValue;
import com.melrinia.util.TimestampMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 'Time' structure.
 *
 */
public class Time extends PrimitiveBase
{
    public static enum Type
    {
        UTC_TIME, GENERALIZED_TIME;
        
        public static Type[] valuesCopy()
        {
            return values().clone();
        }
    }

    private Type type;
    private TimeValue timeValue;

    public static final TimeDecoder decoder = new TimeDecoder();
    
    /**
     * Years up to and including this one are written as UTCTime; later years use GeneralizedTime.
     */
    public static final int UTC_YEAR_LIMIT = 2049;
    
    public Time()
    {
        this(new Date());
    }

    /**
     * Creates a new Time instance based using the given Date object.
     * Automatically selects UTCTime or GeneralizedTime depending on whether date is before
     * or after the year 2050.
     * @param d A date
     */
    public Time(Date d)
    {
        super(Time.class);
        debug(new StringBuilder().append("d = ").append(d).toString());
        // The year is checked in GMT so that the choice does not depend on the default time zone.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTime(d);
        // For example, 2049-12-31 becomes UTC_TIME and 2050-01-01 becomes GENERALIZED_TIME.
        if (c.get(Calendar.YEAR) <= UTC_YEAR_LIMIT)
        {
            type = Type.UTC_TIME;
            timeValue = new TimestampMessage(d);
        }
        else
        {
            type = Type.GENERALIZED_TIME;
            timeValue = new DateValue(d);
        }
    }

    /**
     * The caller must make sure the value's class matches the type, because the getters cast
     * according to it.
     */
    Time(Type type, TimeValue value)
    {
        super(Time.class);
        debug(new StringBuilder().append("type = ").append(type).append(", time = ").append(value).toString());
        this.type = type;
        this.timeValue = value;
    }
    
    public Type getType()
    {
        return this.type;
    }
    
    public TimestampMessage getUtcTime()
    {
        // This throws ClassCastException when type is GENERALIZED_TIME; call getType() first.
        return (TimestampMessage)timeValue;
    }
    
    public DateValue getGeneralizedTime()
    {
        // This throws ClassCastException when type is UTC_TIME.
        return (DateValue)timeValue;
    }

    /**
     * Checks whether this time is later than the given one
     * @param t The time to compare with
     * @return True if this time is after the given time
     */
    public boolean isAfter(Time t)
    {
        debug(new StringBuilder().append("when = ").append(t).toString());
        // The comparison uses only the instant, so a UTCTime and a GeneralizedTime can be compared
        // with each other.
        return getDate().after(t.getDate());
    }

    /**
     * Checks whether this time is earlier than the given one
     * @param t The time to compare with
     * @return True if this time is before the given time
     */
    public boolean isBefore(Time t)
    {
        debug(new StringBuilder().append("when = ").append(t).toString());
        return getDate().before(t.getDate());
    }

    /**
     * Returns the time as a Java Date object
     * @return A date
     */
    public Date getDate()
    {
        return this.timeValue.getDate();
    }

    @Override
    public Asn1Tag getTag()
    {
        // The tag follows the stored type, so encoding picks the matching ASN.1 time form.
        if (type == Type.UTC_TIME)
            return TimestampMessage.TAG;
        return DateValue.TAG;
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException
    {
        timeValue.encode(tag, out);
    }

    @Override
    public String toString()
    {
        return timeValue.getDate().toString();
    }
}
