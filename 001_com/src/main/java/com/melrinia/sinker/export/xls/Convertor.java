package com.melrinia.sinker.export.xls;

import com.melrinia.sinker.util.NumberUtils;
import com.melrinia.util.VerbalNumber;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Класс-преобразователь типов данных
 */
public class Convertor {
    /**
     * Преобразует переданное значение в число
     *
     * @param value
     *
     * @return значение свойства типа {@link BigDecimal}
     */
    public static BigDecimal toNumber(Object value) {
        // Null, an empty string and any type other than String or Number all map to zero, so
        // callers never get null back.
        BigDecimal result = new BigDecimal(BigInteger.ZERO);
        if (value == null) {
            return result;
        }

        if (value instanceof String) {
            if ("".equals(value)) {
                return result;
            } else {
                // A non-numeric string throws NumberFormatException here; the empty-string check
                // above keeps "" from reaching this constructor.
                return new BigDecimal((String) value);
            }
        } else if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        } else if (value instanceof BigInteger) {
            return new BigDecimal((BigInteger) value);
        } else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return BigDecimal.valueOf(((Number) value).longValue());
        } else if (value instanceof Double || value instanceof Float) {
            // The shortest decimal form of the value is used, so 0.1 stays 0.1.
            return new BigDecimal(value.toString());
        } else if (value instanceof Number) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }

        return result;
    }

    /**
     * Преобразует переданное значение в целочисленное
     *
     * @param value
     *
     * @return значение, преобразованное в целочисленное
     */
    public static int toInt(Object value) {
        BigDecimal number = toNumber(value);

        // intValue drops the fraction and keeps only the low 32 bits, so 2.9 gives 2 and values
        // outside the int range wrap instead of failing.
        return number.intValue();
    }

    /**
     * Преобразует переданное значение в дату
     *
     * @param value
     *
     * @return значение, преобразованное в дату
     */
    public static Date toDate(Object value) {
        if (value == null) {
            return null;
        }

        if (value instanceof Date) {
            return (Date) value;
        }

        if (value instanceof String) {
            if ("".equals(value)) {
                return null;
            } else {
                // A parse with ParsePosition returns null on failure instead of throwing, and text
                // after a valid date is ignored, so "01.02.2020abc" still parses.
                return new SimpleDateFormat("dd.MM.yyyy").parse((String) value, new ParsePosition(0));
            }
        } else if (value instanceof Long) {
            // Long and Integer values are read as milliseconds since the epoch; an Integer covers
            // only about 24 days from it.
            return new Date((Long) value);
        } else if (value instanceof Integer) {
            return new Date((Integer) value);
        }

        // Any other type, including Number kinds other than Long and Integer, gives null.
        return null;
    }

    /**
     * Преобразует переданное значение в строку в формате даты и  времени
     *
     * @param value
     *
     * @return значение, преобразованное в строку в формате даты и  времени
     */
    public static String toDateTime(Object value) {
        if (value == null) {
            return null;
        }

        if (value instanceof Date) {
            // Only Date gets the time; any other value falls back to toString, so strings pass
            // through unchanged.
            return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(((Date) value));
        }

        return toString(value);
    }

    /**
     * Преобразует переданное значение в строку
     *
     * @param value
     *
     * @return значение, преобразованное в строку
     */
    public static String toString(Object value) {
        if (value == null) {
            return null;
        }

        if (value instanceof String) {
            return (String) value;
        }

        if (value instanceof Date) {
            return new SimpleDateFormat("dd.MM.yyyy").format((Date) value);
        }

        // Only fractional types go through NumberUtils.format; Integer, Long and BigInteger use
        // their plain toString.
        if (value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
            return NumberUtils.format(value);
        }

        return value.toString();
    }

    /**
     * Преобразует код получателя платежа
     *
     * @param value
     *
     * @return часть кода после последнего символа "_" или исходное значение
     */
    public static String toRCPTCode(String value) {
        if (value != null) {
            final int idx = value.lastIndexOf("_");
            // The trailing check keeps a value ending in "_" whole: "A_B_" stays "A_B_", while
            // "A_B_C" becomes "C".
            if (idx != -1 && idx < value.length() - 1) {
                value = value.substring(idx + 1);
            }
        }
        return value;
    }

    /**
     * Renders an amount string such as "12.05" as its rouble words plus the kopeck digits and
     * word; on a NumberFormatException the input is returned as is. A null str throws from split.
     */
    public static String toVerbalNumber(String str) {
        try {
            // The word arrays are indexed by getCase(), so their order must match the case
            // numbering of VerbalNumber.
            String[] rub = new String[] {"рубль", "рублей", "рубля"};
            String[] kop = new String[] {"копейка", "копеек", "копейки"};
            String[] words = str.split("\\.");
            StringBuffer res = new StringBuffer();
            VerbalNumber vnRub = new VerbalNumber(words[0]);
            res.append(vnRub.toString()).append(" ").append(rub[vnRub.getCase()]);

            if (words.length == 2) {
                VerbalNumber vnKop = new VerbalNumber(words[1]);
                // Kopecks are written as digits, not words; only the form of the unit word depends
                // on the number.
                res.append(" ").append(words[1]).append(" ").append(kop[vnKop.getCase()]);
            }

            return res.toString();
        } catch (NumberFormatException e) {
            return str;
        }
    }

    public static String correctKey(String key) {
        if (key == null) {
            return "";
        }

        // Keys are matched in upper case because the exporters upper-case every key they store;
        // null becomes "".
        return key.toUpperCase();
    }
}
