package com.melrinia.ibank.export;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Класс с набором методов для создания DecimalFormat.
 */
public class NumberFormats {

    /**
     * Минимальное и максимальное количество знаков после точки для
     * {@link #createNbspGroupedFormat()}.
     */
    public static final int MIN_PRECISE_DIGITS = 4;
    /**
     * The fraction digits are always shown to at least MIN_PRECISE_DIGITS, so 1 prints as
     * "1.0000".
     */
    public static final int MAX_PRECISE_DIGITS = 8;

    private NumberFormats() {
    }

    /**
     * Создает DecimalFormat с двумя знаками после точки и пробелом в качестве
     * разделителя групп разрядов.
     *
     * @return настроенный DecimalFormat
     */
    public static DecimalFormat createSpaceGroupedFormat() {
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        // Separators are fixed instead of taken from the locale, so 1234.5 always prints as "1
        // 234.50".
        dfs.setDecimalSeparator('.');
        dfs.setGroupingSeparator(' ');

        DecimalFormat res = new DecimalFormat();
        res.setDecimalFormatSymbols(dfs);
        res.setMinimumFractionDigits(2);
        res.setMaximumFractionDigits(2);
        res.setMinimumIntegerDigits(1);
        res.setGroupingUsed(true);
        // Only the negative prefix is set explicitly; the suffix stays whatever the default
        // pattern gives.
        res.setNegativePrefix("-");

        return res;
    }

    /**
     * Создает DecimalFormat с неразрывным пробелом в качестве разделителя
     * групп разрядов и от {@link #MIN_PRECISE_DIGITS} до
     * {@link #MAX_PRECISE_DIGITS} знаков после точки.
     *
     * @return настроенный DecimalFormat
     */
    public static DecimalFormat createNbspGroupedFormat() {
        final DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        // A non-breaking space keeps grouped digits from being split across lines.
        dfs.setGroupingSeparator('\u00A0');

        final DecimalFormat res = new DecimalFormat();
        res.setDecimalFormatSymbols(dfs);
        res.setMinimumIntegerDigits(1);
        res.setGroupingUsed(true);
        res.setMinimumFractionDigits(MIN_PRECISE_DIGITS);
        res.setMaximumFractionDigits(MAX_PRECISE_DIGITS);

        return res;
    }
}
