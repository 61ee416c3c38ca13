/*
 * Converts table cell values to display text and back, choosing the conversion by a format name
 * such as date, datetime, number, decimal-number, double-number, big-number, or a
 * specialDateFormat: prefix followed by a date pattern. formatValue dispatches on the value's
 * runtime type and then on the format name, caching date strings per instance. parseValue and
 * setParsedValue turn text back into a Date, Integer, BigDecimal, ColoredItem or
 * AlphaNumericValue. The static formats are shared by all instances, while the date formats and
 * the custom number format belong to each instance and fall back to defaults when unset.
 */
package com.melrinia.swing.table;

import com.melrinia.ui.AlphaNumericValue;
import com.melrinia.util.DateMaskFormatter;
import com.melrinia.util.AmountFormat;
import com.melrinia.util.DottedNumberFormat;
import com.melrinia.util.MoneyFormat;
import com.melrinia.util.FormatterContext;
import com.melrinia.awtx.ColoredItem;
import com.melrinia.awtx.WindowUtils;

import java.awt.Image;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Для форматирования значений полей при помощи формата.
 */
public class ValueFormatter {

    /**
     * Shared two-decimal format that backs decimalNumberFormat, is returned by getCachedFormat for
     * decimal-number, and is the custom number format set by createWithDefaultFormat.
     */
    private static MoneyFormat decimalFormat2 = new AmountFormat("%1.2f", 15);

    /**
     * Four-decimal format that backs doubleNumberFormat and is returned by getCachedFormat for
     * double-number.
     */
    private static MoneyFormat decimalFormat4 = new MoneyFormat("%1.4f", 15);

    private static MoneyFormat integerFormat = new MoneyFormat("%1i", 15);

    /**
     * Used only by formatValue, for BigDecimal values under double-number.
     */
    private static FormatterContext fourDecimalFormatter = new FormatterContext("%1.4f");

    // 2 decimal digits
    private static Format decimalNumberFormat = new NumericFormat(decimalFormat2,
        false);
    // 4 decimal digits
    private static Format doubleNumberFormat = new NumericFormat(decimalFormat4,
        false);

    /**
     * Unlike the two decimal wrappers, this wrapper is built with true as its NumericFormat flag.
     */
    private static Format numberFormat = new NumericFormat(integerFormat, true);

    public static final Class[] supportedTypes =
        {BigDecimal.class, Date.class, Image.class, Integer.class, String.class};

    /**
     * Left null until set; getDateFormat then supplies a new dd.MM.yyyy format on each call.
     */
    protected DateFormat dateFormat;

    protected DateFormat dateTimeFormat;

    /**
     * When null, formatBigDecimal falls back to a two-decimal FormatterContext.
     */
    protected Format customNumberFormat;

    //используется для ускорения расчетов
    private transient HashMap formattedCache = new HashMap();

    public ValueFormatter() {}

    /**
     * Возвращает класс форматирования с форматом по умолчанию (%1.2f, 15), формат задан заранее в
     * глобальной переменной класса
     */
    public static ValueFormatter createWithDefaultFormat() {
        final ValueFormatter formatter = new ValueFormatter();
        formatter.setCustomNumberFormat(decimalFormat2);
        return formatter;
    }

    public DateFormat getDateFormat() {
        if (dateFormat == null) {
            return new SimpleDateFormat("dd.MM.yyyy");
        }
        return dateFormat;
    }

    public void setDateFormat(DateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    public DateFormat getDateTimeFormat() {
        if (dateTimeFormat == null) {
            return new SimpleDateFormat("dd.MM.yyyy HH:mm");
        }
        return dateTimeFormat;
    }

    //Формат даты задаётся извне
    public DateFormat createSpecialDateFormat(String value) {
        // Strips the specialDateFormat: prefix if present, so specialDateFormat:yyyy-MM-dd yields
        // yyyy-MM-dd, while the bare prefix leaves an empty pattern and so gets the dd.MM.yyyy
        // HH:mm default. A malformed pattern makes SimpleDateFormat throw
        // IllegalArgumentException.
        String formatPattern = value.startsWith("specialDateFormat:")
            ? value.substring("specialDateFormat:".length())
            : value;
        if (formatPattern.isEmpty()) {
            formatPattern = "dd.MM.yyyy HH:mm";
        }
        return new SimpleDateFormat(formatPattern);

    }

    public void setDateTimeFormat(DateFormat dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }

    public Format getCustomNumberFormat() {
        return customNumberFormat;
    }

    public void setCustomNumberFormat(Format customNumberFormat) {
        this.customNumberFormat = customNumberFormat;
    }

    private String formatDate(Date date) {
        // Keyed by the Date itself, which compares by milliseconds, so these entries stay apart
        // from the String keys used for datetime and pattern strings.
        String dateString = (String) formattedCache.get(date);
        if (dateString != null) {
            return dateString;
        }
        dateString = getDateFormat().format(date);
        formattedCache.put(date, dateString);
        return dateString;
    }

    private String formatDateTime(Date date) {
        // The datetime: prefix separates these entries from date-only ones for the same instant;
        // for example, an instant of 0 ms is cached under datetime:0.
        final String key = "datetime:" + date.getTime();
        String dateTimeString = (String) formattedCache.get(key);
        if (dateTimeString != null) {
            return dateTimeString;
        }
        dateTimeString = getDateTimeFormat().format(date);
        formattedCache.put(key, dateTimeString);
        return dateTimeString;
    }

    private String formatDateWithPattern(Date date, String formatPattern) {
        // Keyed by the full format name plus the instant, such as specialDateFormat:yyyy:0, so
        // each pattern has its own entries, and a SimpleDateFormat is built only on a cache miss.
        final String key = formatPattern + ":" + date.getTime();
        String dateString = (String) formattedCache.get(key);
        if (dateString != null) {
            return dateString;
        }
        dateString = createSpecialDateFormat(formatPattern).format(date);
        formattedCache.put(key, dateString);
        return dateString;
    }

    /**
     * AlphaNumericValue and Integer use toString, BigDecimal and Date are chosen by format name,
     * and Strings go through formatterFor. Any other type, or a String with no matching format, is
     * shown with String.valueOf, and null becomes an empty string.
     */
    public String formatValue(Object value, String formatName) {
        if (value instanceof AlphaNumericValue) {
            value = value.toString();
        } else if (value instanceof Integer) {
            value = value.toString();
        } else if (value instanceof BigDecimal) {
            // double-number gives four decimals, and big-number keeps the BigDecimal's own
            // toString, so 1E+3 stays in that notation. Every other name uses formatBigDecimal.
            if (formatName != null && "double-number".equals(formatName)) {
                value = fourDecimalFormatter.format((BigDecimal) value);
            } else if (formatName != null && "big-number".equals(formatName)) {
                value = ((BigDecimal) value).toString();
            } else {
                value = formatBigDecimal((BigDecimal) value);
            }
        } else if (value instanceof Date) {
            // datetime adds the time, a specialDateFormat: name uses its own pattern, and any
            // other name, including null, shows only the date.
            if (formatName != null && "datetime".equals(formatName)) {
                value = formatDateTime((Date) value);
            } else if (formatName != null && formatName.startsWith("specialDateFormat:")) {
                value = formatDateWithPattern((Date) value, formatName);
            } else {
                value = formatDate((Date) value);
            }
        } else if (value instanceof String) {
            // formatterFor returns null for names like big-number or null, which leaves the string
            // unchanged.
            Format fmt = formatterFor(formatName);
            if (fmt != null) {
                value = fmt.format(value);
            }
        }
        return value == null ? "" : String.valueOf(value);
    }

    private String formatBigDecimal(BigDecimal value) {
        if (customNumberFormat == null) {
            // The value goes through doubleValue here, so digits beyond double precision are
            // dropped before the two-decimal format is applied.
            return new FormatterContext("%1.2f").format(BigDecimal.valueOf(value.doubleValue()));
        } else {
            // The custom format receives the decimal's toString text, not the BigDecimal itself.
            return customNumberFormat.format(value.toString());
        }
    }

    /**
     * Returns the shared wrappers for the numeric names but a new DateMaskFormatter or
     * DottedNumberFormat on each call. date and datetime get the same kind of mask formatter, and
     * unknown names or null give null.
     */
    public static Format formatterFor(String formatName) {
        if ("decimal-number".equals(formatName)) {
            return decimalNumberFormat;
        } else if ("date".equals(formatName)) {
            return new DateMaskFormatter('.');
        } else if ("ip".equals(formatName)) {
            return new DottedNumberFormat();
        } else if ("datetime".equals(formatName)) {
            return new DateMaskFormatter('.');
        } else if ("double-number".equals(formatName)) {
            return doubleNumberFormat;
        } else if ("number".equals(formatName)) {
            return numberFormat;
        }
        return null;
    }

    /**
     * Parses value in accordance with column format.
     */
    public static Object setParsedValue(ColoredItem column, String label) {
        // label serves both as the column's new label and as the format name used to parse its
        // current value.
        column.setLabel(label);
        final Object value = column.getValue();

        if (value == null || "".equals(value)) {
            column.setValue("");
        } else {
            column.setValue(parseValue(value, label));
        }
        return column;
    }

    public static Object parseValue(Object value, String format) {

        Object ret = value;
        // null and "" become "". For a known format name the value is cast to String, and an
        // unknown or null name returns it unchanged. Number formats throw NumberFormatException on
        // bad text, while date formats fall back to returning text.
        if (value != null && !value.equals("")) {
            String str = "";

            if ("date".equals(format)) {
                ret = parseDate((String) value);
            } else if ("datetime".equals(format) || (format != null && format.startsWith("specialDateFormat:"))) {
                ret = parseDateTime((String) value);
            } else if ("number".equals(format)) {
                // Text such as 1.5 throws NumberFormatException here.
                ret = new Integer((String) value);
            } else if ("decimal-number".equals(format) || "double-number".equals(format)) {
                ret = new BigDecimal((String) value);
            } else if ("big-number".equals(format)) {
                ret = new BigDecimal((String) value);
            } else if ("color-text".equals(format) || "combobox".equals(format)) {
                ret = parseColorText((String) value);
            } else if ("alpha-numeric".equals(format)) {
                ret = new AlphaNumericValue((String) value);
            }

        } else {
            ret = "";
        }
        return ret;
    }

    /**
     * Reads text of the form $color(X)Hi as color text X and label Hi. Text without the marker
     * becomes an item with its whole text and a null color.
     */
    private static ColoredItem parseColorText(String value) {
        int pos = value.indexOf("$color(");
        if (pos != -1 && pos != value.length()) {
            // 7 is the length of $color(, so the color is read as if the marker starts the string.
            String colorStr = value.substring(7, value.indexOf(")"));
            return new ColoredItem(value.substring(value.indexOf(")") + 1), WindowUtils.parseColor(colorStr));
        } else {
            return new ColoredItem(value, null);
        }
    }

    private static Object parseDate(String value) {
        final SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
        try {
            // DateFormat.parse reads from the start and ignores trailing text, so a date-time
            // string still yields its date part.
            return format.parse(value);
        } catch (ParseException e) {
            // Unparseable text is returned as the original String rather than thrown as an error.
            return value;
        }
    }

    private static Object parseDateTime(String value) {
        final SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        try {
            return format.parse(value);
        } catch (ParseException e) {
            // Text without a time still becomes a Date at local midnight, and text matching
            // neither pattern comes back as a String.
            return parseDate(value);
        }
    }

    /**
     * Возвращает базовый формат (без обёртки) по имени формата
     *
     * @param formatName формат
     */
    public static Format getCachedFormat(String formatName) {
        // Returns the raw formats rather than the NumericFormat wrappers. equals is called on
        // formatName, so a null name throws NullPointerException.
        if (formatName.equals("decimal-number")) {
            return decimalFormat2;
        } else if (formatName.equals("date") || formatName.equals("datetime")) {
            return new DateMaskFormatter('.');
        } else if (formatName.equals("double-number")) {
            return decimalFormat4;
        } else if (formatName.equals("number")) {
            return integerFormat;
        } else {
            return null;
        }
    }
}
