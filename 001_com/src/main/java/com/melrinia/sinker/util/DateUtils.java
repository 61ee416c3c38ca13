/*
 * Formats, parses and shifts java.util.Date values in fixed dd.MM.yyyy-based patterns. Each
 * pattern has one SimpleDateFormat per thread, held by SimpleDateThreadLocal, so the static
 * formatters can be used from several threads at once. All parsing goes through one private
 * parseDate, which returns null or throws depending on a required flag. The Calendar helpers
 * truncate to midnight, to the start of a month or year, or move to end of day, all in the default
 * time zone. getLastDate combines parsing and formatting with the last synchronization time.
 */
package com.melrinia.sinker.util;

import org.apache.commons.lang.StringUtils;

import com.melrinia.pc_banking.engine.Synchronizer;

import java.text.MessageFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * These are MessageFormat patterns: the doubled apostrophes print as single quotes around the
     * rejected value, which replaces {0}.
     */
    private static final String DATE_FORMATTER_ERROR_MESSAGE = "Ошибка при разборе даты в формате " + "dd.MM.yyyy HH:mm" + ", значение ''{0}''";
    private static final String DATE_TIME_FORMATTER_SECONDS_ERROR_MESSAGE = "Ошибка при разборе даты в формате " + "dd.MM.yyyy HH:mm:ss" + ", значение ''{0}''";

    /**
     * Each holder creates its SimpleDateFormat lazily, on the first get() in each thread, because
     * a SimpleDateFormat instance must not be shared between threads.
     */
    private static final SimpleDateThreadLocal DATE_TIME_FORMATTER = new DateUtils.SimpleDateThreadLocal("dd.MM.yyyy HH:mm");
    private static final SimpleDateThreadLocal DATE_FORMATTER = new DateUtils.SimpleDateThreadLocal("dd.MM.yyyy");

    private static final SimpleDateThreadLocal DATE_TIME_FORMATTER_SECONDS = new DateUtils.SimpleDateThreadLocal("dd.MM.yyyy HH:mm:ss");
    private static final SimpleDateThreadLocal DATE_TIME_FORMATTER_MILLIS
      = new DateUtils.SimpleDateThreadLocal("dd.MM.yyyy HH:mm:ss:SSS XXX");

    private static final SimpleDateThreadLocal DATE_TIME_FORMATTER_GMT
      = new DateUtils.SimpleDateThreadLocal("dd.MM.yyyy HH:mm 'GMT'XXX");
    private static final SimpleDateThreadLocal DATE_TIME_FORMATTER_UTC
      = new DateUtils.SimpleDateThreadLocal("dd.MM.yyyy HH:mm:ss ('UTC'XXX) zzzz (z)");

    /**
     * Функция, которая определяет какую дату нужно использовать для синхронизации.
     *
     * @param originalDate - строка в формате "dd.MM.yyyy"
     */
    public static String getLastDate(String originalDate) {
        // When no last synchronization time is known, the current moment is used instead.
        final Date lastSyncTime = Synchronizer.getLastSyncTime() == null ? new Date() : Synchronizer.getLastSyncTime();
        // The original string is kept only when it is non-empty and not later than the last sync;
        // otherwise the sync date is returned formatted as dd.MM.yyyy. A non-empty value that does
        // not parse throws from parseDate.
        return (StringUtils.isEmpty(originalDate) || (parseDate(originalDate).after(lastSyncTime))) ?
            formatDate(lastSyncTime) : originalDate;
    }

    /**
     * The returned instance belongs to the calling thread and should not be handed to other
     * threads.
     */
    public static SimpleDateFormat getSDF() {
        return DATE_FORMATTER.get();
    }

    public static String formatDate(Date date) {
        return getSDF().format(date);
    }


    public static SimpleDateFormat getTSDF() {
        return DATE_TIME_FORMATTER.get();
    }

    public static SimpleDateFormat getTSSDF() {
        return DATE_TIME_FORMATTER_SECONDS.get();
    }

    public static String formatDateTime(Date dateTime) {
        return getTSDF().format(dateTime);
    }

    /**
     * Equal dates pass; only a start strictly after the end raises the checked exception with the
     * given message.
     */
    public static void checkInterval(Date startDate, Date endDate, String errorMsg) throws Exception {
        if (startDate.after(endDate)) {
            throw new Exception(errorMsg);
        }
    }

    public static Date parseDate(String stringDate) throws RuntimeException {
        return parseDate(stringDate, getSDF(), true, DATE_FORMATTER_ERROR_MESSAGE);
    }

    public static Date parseDate(String stringDate, SimpleDateFormat sdf) throws RuntimeException {
        return parseDate(stringDate, sdf, true, DATE_FORMATTER_ERROR_MESSAGE);
    }

    public static Date parseDate(String stringDate, String errorMessage) throws RuntimeException {
        return parseDate(stringDate, getSDF(), true, errorMessage);
    }

    public static Date parseDate(String stringDate, SimpleDateFormat sdf, String errorMessage) throws RuntimeException {
        return parseDate(stringDate, sdf, true, errorMessage);
    }

    public static Date parseDate(String stringDate, boolean isRequired) throws RuntimeException {
        return parseDate(stringDate, getSDF(), isRequired, DATE_FORMATTER_ERROR_MESSAGE);
    }

    private static Date parseDate(String stringDate, SimpleDateFormat sdf, boolean required, String errorMessage) throws RuntimeException {
        // This ParsePosition overload reports failure by returning null instead of throwing
        // ParseException, and any text after a matched date is not examined.
        Date date = sdf.parse(stringDate, new ParsePosition(0));
        // An optional value yields null on failure, while a required one fails with the message
        // pattern, its {0} filled with the input.
        if (date == null && required) {
            throw new RuntimeException(MessageFormat.format(errorMessage, stringDate));
        }

        return date;
    }

    public static Date parseTimestamp(String stringDate, boolean isRequired) throws RuntimeException {
        // Follows the same required/optional rule as parseDate, but always uses the seconds
        // pattern and its own message.
        Date date = DATE_TIME_FORMATTER_SECONDS.get().parse(stringDate, new ParsePosition(0));
        if (date == null && isRequired) {
            throw new RuntimeException(MessageFormat.format(DATE_TIME_FORMATTER_SECONDS_ERROR_MESSAGE, stringDate));
        }

        return date;
    }

    public static Date addDays(Date date, int count){
        return add(date, Calendar.DAY_OF_MONTH, count);
    }

    public static Date addMonths(Date date, int count){
        return add(date, Calendar.MONTH, count);
    }

    public static Date addYears(Date date, int count){
        return add(date, Calendar.YEAR, count);
    }

    /**
     * Calendar.add carries over into larger fields and clamps the day, so adding one month to the
     * 31st gives the last day of a shorter month.
     */
    public static Date add(Date date, int field, int count) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(field, count);
        return cal.getTime();
    }

    public static String timeFormat(Date date)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(date);

        // This is the offset in milliseconds at this date, daylight saving included. For +03:00,
        // 10800000 ms gives 180 minutes, hours 3 and minutes 0, so the suffix is " GMT+03:00". For
        // -05:30, -330 minutes gives hours 5 and minutes 30 after Math.abs.
        int timeZoneOffset = c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
        int minutes = timeZoneOffset / 1000 / 60;
        int hours = minutes / 60;
        hours = Math.abs(hours);
        minutes = Math.abs(minutes) % 60;
        StringBuilder tz = new StringBuilder(" GMT");
        // The sign is read from the original offset because hours and minutes have already been
        // made absolute.
        tz.append(timeZoneOffset / 1000 / 60 < 0 ? '-' : '+');
        if (hours < 10)
            tz.append('0');
        tz.append(hours);
        tz.append(':');
        if (minutes < 10)
            tz.append('0');
        tz.append(minutes);

        // The result is dd.MM.yyyy HH:mm followed by the suffix built above.
        return DateUtils.getTSDF().format(c.getTime()) + tz.toString();
    }

    public static String format(Date date) {
        return DATE_TIME_FORMATTER_GMT.get().format(date);
    }

    public static String formatMillis(Date date) {
        return DATE_TIME_FORMATTER_MILLIS.get().format(date);
    }

    public static String formatTimeZone(Date date) {
        return DATE_TIME_FORMATTER_UTC.get().format(date);
    }

    /**
     * Returns the Calendar rather than a Date so truncateMonth and truncateYear can reset the day
     * and month before converting.
     */
    public static Calendar truncateDate(Date date) {
        Calendar result = Calendar.getInstance();
        result.setTime(date);
        result.set(result.get(Calendar.YEAR),
            result.get(Calendar.MONTH),
            result.get(Calendar.DAY_OF_MONTH),
            0, 0, 0);
        result.set(Calendar.MILLISECOND, 0);
        return result;
    }

    /**
     * Возвращает первый день месяца, к которому относится передаваемая дата
     */
    public static Date truncateMonth(Date date) {
        Calendar result = truncateDate(date);
        result.set(Calendar.DAY_OF_MONTH, 1);
        return result.getTime();
    }

    /**
     * Возвращает первый день года, к которому относится передаваемая дата
     */
    public static Date truncateYear(Date date){
        Calendar result = truncateDate(date);
        result.set(Calendar.MONTH, Calendar.JANUARY);
        result.set(Calendar.DAY_OF_MONTH, 1);
        return result.getTime();
    }

    public static Date getTodayDate() {
        Calendar c = truncateDate(new Date());
        return c.getTime();
    }

    public static Date getStartOfDay(Date source) {
        Calendar c = DateUtils.truncateDate(source);
        return c.getTime();
    }

    /**
     * Keeps the day in the default zone and sets its last millisecond, so end-of-day comparisons
     * include every instant of that day.
     */
    public static Date getEndOfDay(Date date) {
        Calendar res = Calendar.getInstance();
        res.setTime(date);
        res.set(Calendar.HOUR_OF_DAY, 23);
        res.set(Calendar.MINUTE, 59);
        res.set(Calendar.SECOND, 59);
        res.set(Calendar.MILLISECOND, 999);
        return res.getTime();
    }

    @SuppressWarnings({ "deprecation" })
    static Date getDate(int y, int m, int d) {
        Calendar res = Calendar.getInstance();
        res.set(y, m, d, 0, 0, 0);
        res.set(Calendar.MILLISECOND, 0);
        return res.getTime();
    }

    /**
     * A ThreadLocal whose initial value is a new SimpleDateFormat for the pattern, created once
     * for each thread that calls get().
     */
    static class SimpleDateThreadLocal extends ThreadLocal<SimpleDateFormat> {
        private final String pattern;

        public SimpleDateThreadLocal(String pattern) {
            this.pattern = pattern;
        }

        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat(pattern);
        }
    }
}
