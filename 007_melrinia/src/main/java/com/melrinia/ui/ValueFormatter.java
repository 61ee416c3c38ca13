/*
 * Converts between field values and display strings, keyed by a type name such as date or
 * decimal-number. formatValue sends null, untyped and text values straight to formatRaw;
 * everything else goes through formatCached, which remembers each result per type and value.
 * parseValue goes the other way, turning a typed string into Long, Date, BigDecimal and similar
 * objects. findFormat and findFormatter pick a Format for a type, and typeOf collapses types into
 * four base kinds. The format objects are shared fields, so each SimpleDateFormat or DecimalFormat
 * is locked while in use.
 */
package com.melrinia.ui;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Класс, предоставляющий методы для форматирования значений на основе
 * указанного типа
 */
public class ValueFormatter {

    /**
     * This pattern also sets where parseTimeZone finds the zone: after its 16 characters plus one
     * space. Changing the pattern moves that offset.
     */
    private static final String DATE_TIME_PATTERN = "dd.MM.yyyy HH:mm";

    /**
     * Кэш на основе ConcurrentHashMap
     * ключи - это типы полей (сумма, дата и т.д.)
     * значения - это соответствующие им кэши значений
     */
    private ConcurrentMap valueCache =
            new ConcurrentHashMap();

    /**
     * Maps the zone text cut from a datetimezone string to its TimeZone, filled by parseTimeZone
     * so a repeated suffix is looked up once.
     */
    private ConcurrentMap timeZoneCache =
            new ConcurrentHashMap();

    /**
     * Форматы
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(DATE_TIME_PATTERN);
    private final SimpleDateFormat dateTimeZoneFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm 'GMT'XXX");
    private final SimpleDateFormat dateTimeMsFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    private final SimpleDateFormat shortDateFormat = new SimpleDateFormat("MM/yy");
    private final CharFormatter charFormatter = new CharFormatter('.');
    /**
     * decimal-number and triple-number use SpacedThousandsFormat. To read such text back,
     * parseValue strips spaces for decimal-number and parses triple-number through its adapter.
     */
    private final BaseNumberFormat decimalNumberFormat = new SpacedThousandsFormat("%1.2f", 21);
    private final BaseNumberFormat doubleNumberFormat = new BaseNumberFormat("%1.4f", 16);
    private final BaseNumberFormat tripleNumberFormat = new SpacedThousandsFormat("%1.6f", 19);
    private final BaseNumberFormat denaryNumberFormat = new BaseNumberFormat("%1.10f", 14);
    private final BaseNumberFormat octalNumberFormat = new BaseNumberFormat("%1.8f", 12);
    private final BaseNumberFormat integerNumberFormat = new BaseNumberFormat("%1i", 16);
    private final MaskedCardFormat maskFormat = new MaskedCardFormat();

    /**
     * Форматтеры для значений BigDecimal
     */
    private final BigDecimalFormatter doubleDecimalFormatter = new BigDecimalFormatter("%1.4f");
    private final BigDecimalFormatter denaryDecimalFormatter = new BigDecimalFormatter("%1.10f");
    private final BigDecimalFormatter octalDecimalFormatter = new BigDecimalFormatter("%1.8f");

    /**
     * Адаптеры над числовыми форматами для строковых значений
     */
    private final Format decimalNumberAdapter = new NumericFormatAdapter(decimalNumberFormat, false);
    private final Format doubleNumberAdapter = new NumericFormatAdapter(doubleNumberFormat, false);
    private final Format tripleNumberAdapter = new NumericFormatAdapter(tripleNumberFormat, false);
    private final Format denaryNumberAdapter = new NumericFormatAdapter(denaryNumberFormat, false);
    private final Format octalNumberAdapter = new NumericFormatAdapter(octalNumberFormat, false);
    private final Format integerNumberAdapter = new NumericFormatAdapter(integerNumberFormat, true);

    private final DecimalFormat numberFormat = new DecimalFormat();

    /**
     * Sets up numberFormat for signed-decimal-number: an explicit + or - sign, at least two
     * fraction digits and a dot separator. BigDecimal 5 prints as +5.00 and -3.5 as -3.50.
     */
    public ValueFormatter() {
        numberFormat.setNegativePrefix("-");
        numberFormat.setPositivePrefix("+");
        numberFormat.setMinimumFractionDigits(2);
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        numberFormat.setDecimalFormatSymbols(symbols);
    }

    /**
     * Метод, отдающий строковое представление значения
     * на основе указанного типа
     */
    public String formatValue(Object value, String type) {
        // Null, untyped and text values bypass the cache, and a null type could not be a key of
        // the ConcurrentHashMap.
        if (value == null || type == null || "text".equals(type)) {
            return formatRaw(value, type);
        } else {
            return formatCached(value, type);
        }
    }

    /**
     * Метод, "парсящий" строку и отдающий объект на основе указанной строки
     */
    public Object parseValue(Object value, String type) {
        // Empty input comes back as an empty string, not null. Non-String values, a null type and
        // unknown types are returned unchanged.
        if (value == null || value.equals("")) {
            return "";
        } else {
            if (value instanceof String && type != null) {
                // Any parse failure is swallowed and the original string is returned, so callers
                // must check the result's class rather than expect an exception.
                try {
                    String stringValue = (String) value;

                    switch (type) {
                        case "number":
                            // Only plain digits parse. Grouped or other text throws here and comes
                            // back as the string.
                            return new Long(stringValue);
                        case "date":
                            return parseWith(dateFormat, stringValue);
                        case "datetime":
                            return parseWith(dateTimeFormat, stringValue);
                        case "datetimems":
                            return parseWith(dateTimeMsFormat, stringValue);
                        case "datetimezone":
                            // The date is read with the GMT-offset pattern and the zone is taken
                            // separately from the same text. For a 16-character date-time, a space
                            // and GMT+03:00, parseTimeZone keeps the substring from index 17,
                            // GMT+03:00.
                            Date dateTime = (Date) parseWith(dateTimeZoneFormat, stringValue);
                            return new DateWithTimeZone(dateTime, parseTimeZone(stringValue));
                        case "short-date":
                            return parseWith(shortDateFormat, stringValue);
                        case "decimal-number":
                            // Spaces are removed first, so the grouped text 1 234.56 becomes
                            // BigDecimal 1234.56.
                            return new BigDecimal(stringValue.replace(" ", ""));
                        case "double-number":
                        case "signed-decimal-number":
                        case "denary-number":
                        case "octal-number":
                            return new BigDecimal(stringValue);
                        case "boolean":
                            return Boolean.valueOf(stringValue);
                        case "color-text":
                            return parseColor(stringValue);
                        case "triple-number":
                            return parseWith(tripleNumberAdapter, stringValue);
                        case "alpha-numeric":
                            return new NumericString(stringValue);
                    }
                } catch (Exception ignore) {
                }
            }
        }
        return value;
    }

    /**
     * Метод, возвращающий "правильный" форматер, в соответствии с указанным типом поля
     */
    public Format findFormat(String type) {
        // Returns the bare number formats for numeric types and charFormatter for every date type.
        // It has no triple-number case, so that type, text and unknown types get null.
        if (type == null) return null;
        switch (type) {
            case "datetime":
            case "datetimems":
            case "datetimezone":
            case "date":
                return charFormatter;
            case "decimal-number":
                return decimalNumberFormat;
            case "double-number":
                return doubleNumberFormat;
            case "denary-number":
                return denaryNumberFormat;
            case "octal-number":
                return octalNumberFormat;
            case "number":
                return integerNumberFormat;
            case "mask":
                return maskFormat;
            default:
                return null;
        }
    }

    /**
     * Метод, сводящий тип поля к базовому:
     * все числовые типы - это "number",
     * все типы дат и времени - это "date",
     * "fixed-text" остаётся как есть, остальное - "text"
     */
    public static String typeOf(String type) {
        // Examples: octal-number gives number, datetimems gives date, and mask or null give text.
        if (type == null) return "text";
        switch (type) {
            case "number":
            case "decimal-number":
            case "signed-decimal-number":
            case "double-number":
            case "triple-number":
            case "denary-number":
            case "octal-number":
                return "number";
            case "fixed-text":
                return "fixed-text";
            case "date":
            case "datetime":
            case "datetimezone":
            case "datetimems":
                return "date";
            default:
                return "text";
        }
    }

    private String formatDate(Date date, SimpleDateFormat format) {
        // SimpleDateFormat keeps working state in the instance, so each shared format is used
        // under its own lock.
        synchronized (format) {
            return format.format(date);
        }
    }

    /**
     * Метод, возвращающий значение из кэша или создающий
     * это значение, если оно не закэшировано ранее
     */
    private String formatCached(Object value, String type) {
        // putIfAbsent followed by a second get gives every thread the same map for a type, even if
        // two create one at once. On a miss the value is formatted and stored, so a repeated value
        // of a type is formatted once.
        SyncMap typeCache = (SyncMap) valueCache.get(type);
        if (typeCache == null) {
            valueCache.putIfAbsent(type, new SyncMap());
            typeCache = (SyncMap) valueCache.get(type);
        }

        // formatRaw never returns null, so null here means the value is not cached yet.
        String result = (String) typeCache.get(value);
        if (result != null) {
            return result;
        }

        result = formatRaw(value, type);
        typeCache.put(value, result);
        return result;
    }

    private String formatRaw(Object value, String type) {
        // A switch on a null String throws NullPointerException, so an empty type is used to reach
        // the default branches.
        if (type == null) type = "";

        try {
            if (value instanceof BigDecimal) {
                // default is listed first but applies only when no case matches. decimal-number
                // and any other type format a BigDecimal as spaced two-decimal text.
                switch (type) {
                    default:
                        value = decimalNumberFormat.formatNumber(value.toString());
                        break;
                    case "signed-decimal-number":
                        synchronized (numberFormat) {
                            value = numberFormat.format(value);
                        }
                        break;
                    case "double-number":
                        value = doubleDecimalFormatter.formatDecimal(
                                (BigDecimal) value);
                        break;
                    case "triple-number":
                        value = tripleNumberFormat.formatNumber(value.toString());
                        break;
                    case "denary-number":
                        value = denaryDecimalFormatter.formatDecimal(
                                (BigDecimal) value);
                        break;
                    case "octal-number":
                        value = octalDecimalFormatter.formatDecimal(
                                (BigDecimal) value);
                        break;
                }
            } else if (value instanceof Date) {
                switch (type) {
                    case "datetime":
                        value = formatDate((Date) value, dateTimeFormat);
                        break;
                    case "datetimems":
                        value = formatDate((Date) value, dateTimeMsFormat);
                        break;
                    case "datetimezone":
                        DateWithTimeZone dateWithTZ = (DateWithTimeZone) value;
                        // The zone is set under the same lock that formatDate takes.
                        synchronized (dateTimeZoneFormat) {
                            // Java locks are reentrant, so formatDate can take this lock again
                            // inside. Holding it across both steps keeps another thread from
                            // changing the zone before this value is formatted.
                            dateTimeZoneFormat.setTimeZone(
                                    dateWithTZ.timeZone);
                            value = formatDate(dateWithTZ, dateTimeZoneFormat);
                        }
                        break;
                    case "short-date":
                        value = formatDate((Date) value, shortDateFormat);
                        break;
                    // Date values of type date, an empty type or any unknown type use plain
                    // dd.MM.yyyy.
                    default:
                        value = formatDate((Date) value, dateFormat);
                        break;
                }
            } else if (value instanceof String) {
                // String input is reformatted through the adapter for its type. Types without an
                // adapter, and values such as Long or Boolean, fall through to toString.
                Format format = findFormatter(type);
                if (format != null) {
                    value = format.format(value);
                }
            }
        } catch (Exception ignore) {
        }
        // If a formatter throws, value still holds the original object, so its toString is
        // returned. Null becomes an empty string.
        return value == null ? "" : value.toString();
    }

    /**
     * Covers the same types as findFormat plus triple-number. Numeric types map to
     * NumericFormatAdapter wrappers built over the number formats, which formatRaw uses for String
     * input.
     */
    private Format findFormatter(String type) {
        if (type == null) return null;
        switch (type) {
            case "datetimezone":
            case "datetimems":
            case "datetime":
            case "date":
                return charFormatter;
            case "decimal-number":
                return decimalNumberAdapter;
            case "double-number":
                return doubleNumberAdapter;
            case "triple-number":
                return tripleNumberAdapter;
            case "denary-number":
                return denaryNumberAdapter;
            case "octal-number":
                return octalNumberAdapter;
            case "number":
                return integerNumberAdapter;
            case "mask":
                return maskFormat;
            default:
                return null;
        }
    }

    private Object parseWith(Format format, String value) throws ParseException {
        // Parsing also changes the format's state, so it takes the same lock as formatting.
        synchronized (format) {
            return format.parseObject(value);
        }
    }

    private LazyValue parseColor(String value) {
        // Text containing $color( is split into a colour code and the text after the first closing
        // parenthesis: $color(X)Hello gives code X and text Hello. Without the marker, the whole
        // string is kept and the colour is null.
        int beginIndex = value.indexOf("$color(");
        if (beginIndex != -1 && beginIndex != value.length()) {
            String colorCode = value.substring(7, value.indexOf(")"));
            String text = value.substring(
                    value.indexOf(")") + 1);

            return new LazyValue(text, ComponentUtils.parseColor(colorCode));
        } else {
            return new LazyValue(value, null);
        }
    }

    private TimeZone parseTimeZone(String str) {
        // Skips the date-time and the space after it. TimeZone.getTimeZone falls back to GMT for
        // an ID it does not recognise.
        str = str.substring(DATE_TIME_PATTERN.length() + 1);
        TimeZone result = (TimeZone) timeZoneCache.get(str);
        if (result == null) {
            result = TimeZone.getTimeZone(str);
            timeZoneCache.put(str, result);
        }
        return result;
    }
}
