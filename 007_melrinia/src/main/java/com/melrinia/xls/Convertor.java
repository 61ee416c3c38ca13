/*
 * Static conversions behind the typed getters of Store and ReportVipStore. Numbers become
 * BigDecimal or int, with zero for missing values, and dates are parsed or printed as dd.MM.yyyy.
 * Fractional numbers print with a dot and at least two decimals. Keys are normalised to upper
 * case, and ruble amounts are spelled out through NumberToWords.
 */
package com.melrinia.xls;

import com.melrinia.ui.NumberToWords;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Convertor {

    /**
     * Null and "" give 0; a non-numeric String throws NumberFormatException from BigDecimal; any
     * other non-Number type, such as a Date, falls through to 0.
     */
    public static BigDecimal toNumber(Object value) {
        BigDecimal res = new BigDecimal(BigInteger.ZERO);
        if (null == value) {
            return res;
        }
        if (value instanceof String) {
            if ("".equals(value)) {
                return res;
            }
            res = new BigDecimal((String) value);
        } else if (value instanceof Number) {
            // The decimal text of the value is used, not a double, so 0.1 stays 0.1 and a large
            // Long keeps its low digits.
            res = new BigDecimal(value.toString());
        }
        return res;
    }

    /**
     * intValue drops the fraction and keeps only the low 32 bits, e.g. "12.9" gives 12.
     */
    public static int toInt(Object value) {
        BigDecimal res = toNumber(value);
        return res.intValue();
    }

    public static Date toDate(Object value) {
        if (null == value) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof String) {
            if ("".equals(value)) {
                return null;
            }
            // Parsing with a ParsePosition returns null instead of throwing when the text does not
            // start with a date, and it ignores trailing text, so a value with a time after the
            // day part gives that day at midnight.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            ParsePosition pp = new ParsePosition(0);
            return sdf.parse((String) value, pp);
        }

        if (value instanceof Long) {
            return new Date(((Long) value).longValue());
        }
        // An Integer is read as epoch milliseconds just like a Long, so it can only reach about
        // 24.8 days past the epoch.
        if (value instanceof Integer) {
            return new Date(((Integer) value).intValue());
        }
        return null;
    }

    /**
     * Only a Date gets the time part; any other value goes through toString, so a String comes
     * back unchanged.
     */
    public static String toDateTime(Object value) {
        if (null == value) {
            return null;
        }
        if (value instanceof Date) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            return sdf.format((Date) value);
        }
        return toString(value);
    }

    public static String toString(Object value) {
        if (null == value) {
            return null;
        }
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Date) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            return sdf.format((Date) value);
        }
        // Only fractional types get the fixed format, e.g. BigDecimal 1234.5 prints as "1234.50";
        // the default maximum of three fraction digits rounds longer values. Integer and Long fall
        // through to toString.
        if (value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
            return newNumberFormat().format(value);
        }
        return value.toString();
    }

    /**
     * Keeps the part after the last underscore, e.g. "ACC_40702" gives "40702"; a value with no
     * underscore, or ending in one, is returned as is.
     */
    public static String toRCPTCode(String value) {
        String rcode = value;
        if (null != value) {
            int pos = value.lastIndexOf("_");
            if (-1 != pos && pos < value.length() - 1) {
                rcode = value.substring(pos + 1);
            }
        }
        return rcode;
    }

    /**
     * The whole part before the dot is spelled out, and getPluralForm indexes rubleCases. The
     * kopeck digits stay digits, and only their word is inflected, e.g. "12.50" gives the words
     * for 12, a ruble form, "50" and a kopeck form. After a second dot, further parts are ignored.
     * A NumberFormatException returns the input unchanged.
     */
    public static String toVerbalNumber(String num) {
        try {
            final String rubleCases[] = {"рубль", "рублей", "рубля"};
            final String copCases[] = {"копейка", "копеек", "копейки"};
            String[] fm = num.split("\\.");
            StringBuffer res = new StringBuffer();

            NumberToWords whole = new NumberToWords(fm[0]);
            res.append(whole.toString()).append(" ").append(rubleCases[whole.getPluralForm()]);

            if (fm.length == 2) {
                NumberToWords cop = new NumberToWords(fm[1]);
                res.append(" ").append(fm[1]).append(" ").append(copCases[cop.getPluralForm()]);
            }
            return res.toString();
        } catch (NumberFormatException ex) {
            return num;
        }
    }

    /**
     * Upper-casing makes Store and ReportVipStore lookups match the upper-cased keys the builders
     * store; null maps to "".
     */
    public static String correctKey(String key) {
        if (null == key) {
            return "";
        }
        return key.toUpperCase();
    }

    /**
     * A dot separator, no grouping and at least one integer digit, so 0.5 prints "0.50".
     */
    private static DecimalFormat newNumberFormat() {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        DecimalFormat res = new DecimalFormat();
        res.setDecimalFormatSymbols(symbols);
        res.setMinimumFractionDigits(2);
        res.setMinimumIntegerDigits(1);
        res.setGroupingUsed(false);
        return res;
    }
}
