package com.melrinia.ibank.print;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Builds the number formats used when amounts and exchange rates are exported to print forms.
 * Every call returns a new DecimalFormat, because DecimalFormat is not thread-safe and callers may
 * change the instance they get.
 */
public class CurrencyExportUtils {

    public static final int DEFAULT_MIN_FRACTION_DIGITS_FOR_RATES = 4;
    public static final int DEFAULT_MAX_FRACTION_DIGITS_FOR_RATES = 8;

    private CurrencyExportUtils() {
    }

    /**
     * Значение в формате: пробелы в качестве разделителей групп разрядов, десятичный разделитель - точка
     *
     * @return форматирование суммы в формат, принятый для экспорта значений сумм.
     */
    public static java.text.DecimalFormat getSumFormatter() {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(' ');
        java.text.DecimalFormat moneyFormatter = new java.text.DecimalFormat();
        moneyFormatter.setDecimalFormatSymbols(symbols);
        // Exactly two fraction digits, rounded with HALF_EVEN, the DecimalFormat default. For
        // example, 1234567.005 becomes "1 234 567.00" and -5 becomes "-5.00".
        moneyFormatter.setMinimumFractionDigits(2);
        moneyFormatter.setMaximumFractionDigits(2);
        moneyFormatter.setMinimumIntegerDigits(1);
        moneyFormatter.setGroupingUsed(true);
        moneyFormatter.setNegativePrefix("-");
        return moneyFormatter;
    }

    /**
     * формат значений полей с курсом валют
     * NB: разделитель групп разрядов - неразрывный пробел
     *
     * @return форматирование курса валют
     */

    public static DecimalFormat getRateFormatter() {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        // Rates use a no-break space as the group separator, unlike amounts, so a rate is not
        // wrapped inside a cell. For example, 12345.6 becomes "12 345.6000".
        symbols.setGroupingSeparator('\u00A0');
        DecimalFormat rateFormatter = new DecimalFormat();
        rateFormatter.setDecimalFormatSymbols(symbols);
        rateFormatter.setMinimumIntegerDigits(1);
        rateFormatter.setGroupingUsed(true);
        // Keeps 4 to 8 fraction digits. 1.5 gives "1.5000", and 0.123456789 is rounded to
        // "0.12345679".
        rateFormatter.setMinimumFractionDigits(DEFAULT_MIN_FRACTION_DIGITS_FOR_RATES);
        rateFormatter.setMaximumFractionDigits(DEFAULT_MAX_FRACTION_DIGITS_FOR_RATES);
        return rateFormatter;
    }

    /**
     * Вернуть строку с суммой в формате экспорта
     *
     * @param sum - сумма
     * @return сумма в формате экспорта. Если сумма не является числом, то возвращается исходная строка
     */
    public static String formatMoney(String sum) {
        // Anything BigDecimal cannot parse, including null and an empty string, is returned
        // unchanged. A null input therefore yields null.
        try {
            return getSumFormatter().format(new BigDecimal(sum));
        } catch (Exception e) {
            return sum;
        }
    }
}
