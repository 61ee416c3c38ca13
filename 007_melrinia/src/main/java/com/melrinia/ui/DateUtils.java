package com.melrinia.ui;

import com.melrinia.sinker.Synchronizer;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    private static final DateFormatThreadLocal dateTimeFormat = new DateFormatThreadLocal("dd.MM.yyyy HH:mm");
    private static final DateFormatThreadLocal dateFormat = new DateFormatThreadLocal("dd.MM.yyyy");

    /**
     * Проверяет дату, не превосходит ли она дату последней синхронизации.
     * Возвращает строку, содержащую дату не позже даты последней синхронизации.
     * @return отформатированную строку, содержащую дату не позже даты последней синхронизации
     */
    public static String clampToLastSync(String date) {
        // With no recorded sync time the current moment is used as the limit.
        Date lastSync = Synchronizer.getLastSyncTime() == null ? new Date() : Synchronizer.getLastSyncTime();
        // A blank date, or one later than the limit, is replaced by the limit formatted as
        // dd.MM.yyyy.
        if (StringUtils.isBlank(date) || parseDate(date) == null || parseDate(date).after(lastSync)) {
            date = getDateFormat().format(lastSync);
        }
        return date;
    }

	public static SimpleDateFormat getDateFormat() {
		return (SimpleDateFormat) dateFormat.get();
	}

	public static SimpleDateFormat getDateTimeFormat() {
		return (SimpleDateFormat) dateTimeFormat.get();
	}

    /**
     * Equal dates pass; only a strictly later a throws.
     */
    public static void checkNotAfter(Date a, Date b, String errorMessage) throws Exception {
        if (a.after(b)) {
            throw new Exception(errorMessage);
        }
    }

	/**
	 * Парсит String в дату по формату dd.MM.yyyy.
	 */
	public static Date parseDate(String s) {
		return parseWith(s, getDateFormat());
	}

	/**
	 * Парсит String в дату с помощью заданного SimpleDateFormat-а.
	 */
	public static Date parseWith(String s, SimpleDateFormat format) {
		// Returns null instead of throwing when the text does not parse.
		return format.parse(s, new ParsePosition(0));
	}

	public static Date addDays(Date date, int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_MONTH, days);

		return cal.getTime();
	}

	public static String formatWithTimeZone(Date date) {
		// get zone offset
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Offset in minutes including daylight saving; for example UTC+3 gives 180, which is shown
		// as " GMT+03:00".
		int offset = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 1000 / 60;

		int hours = Math.abs(offset / 60);
		int minutes = Math.abs(offset % 60);

		StringBuilder tz = new StringBuilder(" GMT");
		tz	.append(offset < 0 ? '-' : '+')
			.append(hours < 10 ? "0" : "")
			.append(hours)
			.append(':')
			.append(minutes < 10 ? "0" : "")
			.append(minutes);

		// reformat date
		String result = getDateTimeFormat().format(cal.getTime());
		return result + tz.toString();
	}

	/**
	 * Возвращает дату с нулевым временем.
	 */
	public static Calendar startOfDay(Date date) {
		Calendar start = Calendar.getInstance();
		start.setTime(date);
		start.set(start.get(Calendar.YEAR),
				  start.get(Calendar.MONTH),
				  start.get(Calendar.DAY_OF_MONTH),
				  0, 0, 0);
		start.set(Calendar.MILLISECOND, 0);
		return start;
	}

	/**
	 * Возвращает дату с нулевым временем для текущего дня.
	 */
	public static Date today() {
		return startOfDay(new Date()).getTime();
	}

    static Date makeDate(int year, int month, int date) {
        Calendar cal = Calendar.getInstance();
        // The month is zero-based as in Calendar, so 0 means January.
        cal.set(year, month, date, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

}
