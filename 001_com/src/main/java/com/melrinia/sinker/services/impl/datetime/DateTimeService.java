/*
 * Serves the server's current time over REST in three forms. The root path returns text formatted
 * by DateUtils, and /millis returns epoch milliseconds as a decimal string. /previousWorkDay
 * returns the work day that HolidaysCalendar gives as previous to today's date.
 */
package com.melrinia.sinker.services.impl.datetime;

import serial.CountersException;

import com.melrinia.sinker.services.rest.GET;
import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.HolidaysCalendar;

import java.util.Date;

@Path("/datetime")
public class DateTimeService implements IService
{
    @GET
    public String getDateTime()
    {
        return DateUtils.format(new Date());
    }

    @GET
    @Path("/previousWorkDay")
    public Date getPreviousWorkDate() throws CountersException
    {
        final Date today = DateUtils.getTodayDate();
        return HolidaysCalendar.getPreviousWorkDay(today);
    }

    @GET
    @Path("/millis")
    public String getDateTimeMillis()
    {
        return String.valueOf(new Date().getTime());
    }
}
