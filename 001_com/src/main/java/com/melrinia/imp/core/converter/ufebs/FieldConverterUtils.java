package com.melrinia.imp.core.converter.ufebs;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static helpers for UFEBS field values; not instantiable.
 */
class FieldConverterUtils {
    private static final BigDecimal DIVISOR = new BigDecimal(100);

    /**
     * Формат даты УФЭБС
     */
    private static final String DATE_UFEBS_FORMAT = "yyyy-MM-dd";


    private FieldConverterUtils() {
        // пустой закрытый конструктор
    }

    /**
     * Изменяет формат даты на принятый ВБ:
     * yyyy-MM-dd → dd.MM.yyyy
     *
     * @param dateString дата для изменения
     * @return преобразованное значение; null, если dateString = null
     */
    static String dateToIbank(String dateString) {
        return dateToIbank(dateString, DATE_UFEBS_FORMAT);
    }

    /**
     * Изменяет формат даты на принятый ВБ:
     * input → dd.MM.yyyy
     *
     * @param dateString дата для изменения
     * @param input      формат входной даты
     * @return преобразованное значении
     */
    static String dateToIbank(String dateString, String input) {
        if (dateString == null || input == null) {
            return null;
        }

        // A new formatter per call, because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat(input);
        SimpleDateFormat sdf1 = new SimpleDateFormat("dd.MM.yyyy");

        // Strict parsing rejects dates like 2020-02-30 instead of rolling them over.
        sdf.setLenient(false);

        try {
            Date date = sdf.parse(dateString);
            return sdf1.format(date);
        } catch (ParseException e) {
            // An unparseable date is passed through unchanged rather than failing the import.
            return dateString;
        }
    }

    /**
     * Перевод строкового значения из копеек в рубли
     *
     * @param amount - строкопое значение в копейках
     * @return строковое значение в рублях
     */
    static String conversionAmountToRuble(final String amount) {
        if (isEmpty(amount)) {
            return null;
        } else {
            try {

                // Kopecks to roubles: "12345" becomes "123.45". Division by 100 always terminates,
                // and setScale(2) pads, so "100" becomes "1.00".
                return new BigDecimal(amount)
                        .divide(DIVISOR)
                        .setScale(2).
                                toPlainString();

            } catch (Exception e) {
                // Non-numeric input, and amounts with fractional kopecks that setScale(2) cannot
                // hold without rounding, are returned unchanged.
                return amount;
            }
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
