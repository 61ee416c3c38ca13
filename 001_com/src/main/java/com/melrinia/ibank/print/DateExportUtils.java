package com.melrinia.ibank.print;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DateExportUtils {

    /**
     * Genitive month names keyed by Calendar month constants 0 to 11. They are used for dates like
     * "1 января 2010".
     */
    private static final Map<Integer, String> MONTHS_IN_GENITIVE = new HashMap<Integer, String>() {
        {
            put(Calendar.JANUARY, "января");
            put(Calendar.FEBRUARY, "февраля");
            put(Calendar.MARCH, "марта");
            put(Calendar.APRIL, "апреля");
            put(Calendar.MAY, "мая");
            put(Calendar.JUNE, "июня");
            put(Calendar.JULY, "июля");
            put(Calendar.AUGUST, "августа");
            put(Calendar.SEPTEMBER, "сентября");
            put(Calendar.OCTOBER, "октября");
            put(Calendar.NOVEMBER, "ноября");
            put(Calendar.DECEMBER, "декабря");
        }
    };

    /**
     * Everything else, such as weekday names, comes from the default locale. The shared instance
     * is only read by SimpleDateFormat.
     */
    private static final DateFormatSymbols SYMBOLS = new DateFormatSymbols() {
        {
            // The months array is filled from HashMap.values() order. For Integer keys 0 to 11
            // this follows key order, so each name lands on its month index. If the map type or
            // keys change, this order breaks.
            this.setMonths(MONTHS_IN_GENITIVE.values().toArray(new String[MONTHS_IN_GENITIVE.size()]));
        }
    };

    /**
     * Получить дату в формате строки
     *
     * @param date        дата
     * @param exportMask  шаблон форматирования
     *
     * @return дата строкой по шаблону exportMask
     */
    public static String formatDate(Date date, String exportMask) {
        // A null date gives an empty string rather than an exception.
        if (date == null) {
            return "";
        }
        DateFormat formatter = getDateFormat(exportMask);
        return formatter.format(date);
    }

    /**
     * Defaults to Russian, so the output gets genitive month names.
     */
    public static String formatDate(String fromDate, String importMask, String exportMask) {
        return formatDate(fromDate, importMask, exportMask, new Locale("ru", "RU"));
    }

    /**
     * Преобразование строки, содержащий дату, в другой формат
     *
     * @param fromDate   исходная строка, содержащая дату
     * @param importMask шаблон форматирования исходной строки
     * @param exportMask шаблон требуемого форматирования строки с датой
     * @param locale     локаль
     *
     * @return дата в формате exportMask
     */
    public static String formatDate(String fromDate, String importMask, String exportMask, Locale locale) {
        if (fromDate == null) {
            return "";
        }
        Date date;
        try {
            // The import mask is parsed leniently in the default locale. An unparseable string
            // gives "" rather than an exception.
            date = getDateFormat(importMask).parse(fromDate);
        } catch (ParseException e) {
            return "";
        }
        // Only Locale.US uses the locale's own month names. Every other locale, including English
        // ones other than US, gets the Russian genitive symbols.
        if (Locale.US.equals(locale)) {
            return new SimpleDateFormat(exportMask, locale).format(date);
        } else {
            return new SimpleDateFormat(exportMask, SYMBOLS).format(date);
        }

    }

    /**
     * Месяц из даты в формате: января
     *
     * @return месяц из даты строкой
     */
    public static String getMonthInGenitive(Date date) {
        // The month is taken in the default time zone. A null date throws NullPointerException.
        Calendar calc = Calendar.getInstance();
        calc.setTime(date);
        return MONTHS_IN_GENITIVE.get(calc.get(Calendar.MONTH));
    }

    /**
     * Метод приводит дату к формату «1» января 2010 (кавычки задаются quotesType).
     *
     * @param date            - Дата, предназначенная для приведения к данному формату
     * @param includeKopeyki  - дополнять день месяца ведущим нулём до двух цифр
     *
     * @return Входная дата в описанном формате
     */
    public static String date2Verbal(Date date, QuoteType quotesType, boolean includeKopeyki) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int month = c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR);

        StringBuilder builder = new StringBuilder();
        builder.append(quotesType.leftQuote);
        if (includeKopeyki && day < 10) {
            builder.append("0");
        }
        builder.append(day).append(quotesType.rightQuote).append(" ").append(MONTHS_IN_GENITIVE.get(month)).append(" ").append(year);
        return builder.toString();
    }

    private static DateFormat getDateFormat(String mask) {
        return new SimpleDateFormat(mask);
    }

    /**
     * A fixed dd.MM.yyyy pattern; a new SimpleDateFormat is created per call because that class is
     * not thread-safe.
     */
    public static Date parseDate(String filterValue) throws ParseException {
        return new SimpleDateFormat("dd.MM.yyyy").parse(filterValue);
    }

    public static String formatDate(Date fromDate) {
        return new SimpleDateFormat("dd.MM.yyyy").format(fromDate);
    }

    public enum QuoteType {
        NO_QUOTES("", ""),
        SIMPLE_QUOTES("\"", "\""),
        ANGLE_QUOTES("«", "»");

        private final String leftQuote;
        private final String rightQuote;

        QuoteType(String leftQuote, String rightQuote) {
            this.leftQuote = leftQuote;
            this.rightQuote = rightQuote;
        }
    }
}
