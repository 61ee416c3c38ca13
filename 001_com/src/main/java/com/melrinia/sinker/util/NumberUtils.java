package com.melrinia.sinker.util;

import org.apache.commons.lang.StringUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

public class NumberUtils {
    private NumberUtils() {
    }

    /**
     * Получение форматтера для разбора и конвертации чисел в текстовое
     * представление
     * @return форматтер для чисел
     */
    public static NumberFormat getFormat() {
        return getFormat(2);
    }

    /**
     * Получение форматтера для разбора и конвертации чисел в текстовое
     * представление
     * @param digits точность после десятичной точки
     * @return форматтер для чисел
     */
    public static NumberFormat getFormat(int digits) {
        return getFormat(digits, digits, false);
    }

    /**
     * Получение форматтера для разбора и конвертации чисел в текстовое
     * представление
     * @param minimumFractionDigits минимальная точность
     * @param maximumFractionDigits максимальная точность
     * @param groupingUsed разрешено ли группирование
     * @return форматтер для чисел
     */
    public static NumberFormat getFormat(int minimumFractionDigits, int maximumFractionDigits, boolean groupingUsed) {
        // The symbols are set explicitly, so output is the same under any default locale: '.' for
        // decimals and a space for grouping.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(' ');

        // A new instance is built on every call because DecimalFormat is not thread-safe and
        // callers may change it.
        DecimalFormat format = new DecimalFormat();
        format.setDecimalFormatSymbols(symbols);
        // If the minimum is larger than the maximum, DecimalFormat raises the maximum to match, so
        // getFormat(3, 1, false) shows three digits.
        format.setMinimumFractionDigits(minimumFractionDigits);
        format.setMaximumFractionDigits(maximumFractionDigits);
        // A value below 1 keeps its leading zero: 0.5 formats as "0.50".
        format.setMinimumIntegerDigits(1);
        format.setGroupingUsed(groupingUsed);

        return format;
    }

    /**
     * Перевод числа в строковое представление точностью в 2 знака после
     * десятичной точки
     * @param obj Number or BigDecimal
     * @return string
     */
    public static String format(Object obj) {
        // Rounds half-even to two places: 1234.5 gives "1234.50", 0.125 gives "0.12". A non-Number
        // argument makes format throw IllegalArgumentException.
        return format(obj, 2, 2, false);
    }

    /**
     * Перевод числа в строковое представление
     * @param obj Number or BigDecimal
     * @param minimumFractionDigits минимальная точность
     * @param maximumFractionDigits максимальная точность
     * @return строковое представление числа
     */
    public static String format(Object obj, int minimumFractionDigits, int maximumFractionDigits) {
        NumberFormat format = getFormat(minimumFractionDigits, maximumFractionDigits, false);

        return format.format(obj);
    }

    /**
     * 
     * Перевод числа в строковое представление
     * @param obj Number or BigDecimal
     * @param minimumFractionDigits минимальная точность
     * @param maximumFractionDigits максимальная точность
     * @param groupingUsed группировать ли число
     * @return строковое представление числа
     */
    public static String format(Object obj, int minimumFractionDigits, int maximumFractionDigits, boolean groupingUsed) {
        // With grouping on, 1234567.891 gives "1 234 567.89".
        NumberFormat format = getFormat(minimumFractionDigits, maximumFractionDigits, groupingUsed);

        return format.format(obj);
    }
    /**
     * Null or blank text gives null. Any other text must be plain BigDecimal syntax such as
     * "1234.50"; a grouping space or a comma throws NumberFormatException.
     */
    public static BigDecimal parseBigDecimal(String text) {
    	text = StringUtils.trimToNull(text);
    	
    	if (text == null) {
    		return null;
    	} else {
    		return new BigDecimal(text);
    	}
    }
    /**
     * Null or blank gives null; non-numeric text or a value outside long range throws
     * NumberFormatException.
     */
    public static Long parseLong(String text) {
    	text = StringUtils.trimToNull(text);
    	
    	if (text == null) {
    		return null;
    	} else {
    		return Long.parseLong(text);
    	}
    }
}
