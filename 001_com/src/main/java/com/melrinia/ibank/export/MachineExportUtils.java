/*
 * Static helpers for machine-readable export: the Cp1251 encoding and CRLF line-end constants, CSV
 * value quoting, newline flattening, card number masking, null-tolerant string checks and date
 * formatting. Output from the three-argument formatDate uses SYMBOLS, whose month names come from
 * MONTHS_IN_GENITIVE, so a MMMM pattern prints the genitive Russian form. Each date call builds a
 * new SimpleDateFormat, so no instance is shared between threads.
 */
package com.melrinia.ibank.export;

import com.melrinia.ibank.export.machine.CsvSeparatorType;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MachineExportUtils {
    public static final String ENCODING = "Cp1251";
    public static final String NEW_LINE = "\r\n";
    
    private static final Map<Integer, String> MONTHS_IN_GENITIVE = new HashMap<Integer, String>() {{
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
    }};

    /**
     * Only the formatting step of formatDate(String, String, String) uses these symbols; parsing
     * there uses the default locale symbols.
     */
    private static final DateFormatSymbols SYMBOLS = new DateFormatSymbols() {{ 
        setMonths(MONTHS_IN_GENITIVE.values().toArray(new String[MONTHS_IN_GENITIVE.size()]));
    }};

    private MachineExportUtils() {
    }
    
    /**
     * Quotes a value holding a newline, a quote or the separator and doubles its inner quotes:
     * a;"b with separator ";" gives "a;""b". A null value throws.
     */
    public static String escapeCsvValue(String value, CsvSeparatorType separator) {
        if (value.contains("\n")
                || value.contains("\r")
                || value.contains("\"")
                || value.contains(separator.getSymbol())) {
            // Quotes are doubled before wrapping so that a CSV reader takes them as literal
            // quotes.
            final String escaped = value.replace("\"", "\"\"");
            return "\"" + escaped + "\"";
        }
        return value;
    }
    
    public static String multiLineToSingleLine(String value) {
        if (value == null) {
            return null;
        }
        // A CRLF pair or a lone LF each becomes one space: "a\r\nb" gives "a b", while a lone CR
        // is kept.
        return value.replaceAll("\r\n|\n", " ");
    }
    
    /***
     * Маскирование номера карты
     * @param numbersString Маскируемый номер карты
     * @param startClearNumbers количество не замаскированых символов в начале номера
     * @param endClearNumbers количество не замаскированых символов в конце номера
     * @param minimumMaskedNumbers минимальная длина номера, при которой выполняется маскирование
     * @return Замаскированный и разбитый пробелами номер карты
     */
    public static String maskCardNumber(String numbersString, int startClearNumbers, int endClearNumbers, int minimumMaskedNumbers) {
        // Проверка переданного номера карты на пустоту
        if (numbersString == null) {
            // A null number yields an empty string; a number shorter than minimumMaskedNumbers is
            // returned with spaces removed but unmasked.
            return "";
        }
        // Удаление всех пробелов из переданного номера карты
        String numbersStringWithoutSpaces = numbersString.replaceAll("\\s","");
        // Проверка переданного номера карты, состоящего только из цифр, на минимальное количество цифр
        if (numbersStringWithoutSpaces.length() < minimumMaskedNumbers)
            return numbersStringWithoutSpaces;
        // Маскирование номера карты
        char[] numbersStringMask = numbersStringWithoutSpaces.toCharArray();
        // Chars from startClearNumbers up to length minus endClearNumbers become '*'; the two
        // counts together must not exceed the length, or Arrays.fill throws. With
        // 1234567890123456, 6 and 4 this gives 123456******3456.
        Arrays.fill(numbersStringMask, startClearNumbers, numbersStringMask.length-endClearNumbers, '*');
        String maskedNumbersString = String.valueOf(numbersStringMask);
        // Разбиение номера карты пробелами
        int digitBlockLength = 4;
        // A 13-char number is grouped as 4, then 3, 3 and 3; other lengths are grouped in fours.
        if (maskedNumbersString.length() == 13)
            digitBlockLength = 3;
        // Splits after the first four chars, then \G repeats the block length from the last split:
        // 123456******3456 becomes 1234, 56**, ****, 3456, joined as 1234 56** **** 3456.
        String regex = "(?<=^[\\d*]{4}|(?!^)\\G.{" + digitBlockLength + "})";
        String[] numbersStringSplit = maskedNumbersString.split(regex);
        StringBuilder formatString = new StringBuilder();
        if (numbersStringSplit.length > 0) {
            formatString.append(numbersStringSplit[0]);
            for (int i=1; i < numbersStringSplit.length; i++) {
                formatString.append(" ").append(numbersStringSplit[i]);
            }
        }
        return formatString.toString();
    }
    
    public static boolean isBlank(String string) {
        // Blank means null, empty, or only chars that Character.isWhitespace accepts; isEmpty
        // below trims instead, which strips leading and trailing chars up to U+0020.
        if(string == null || string.length() == 0) {
            return true;
        } else {
            for(int index = 0, length = string.length(); index < length; ++index)
                if (!Character.isWhitespace(string.charAt(index)))
                    return false;

            return true;
        }
    }
    
    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }
    
    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
    
    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
    
    public static String trimToEmpty(String value) {
        return value == null ? "" : value.trim();
    }
    
    public static String defaultString(String value) {
        return value == null ? "" : value;
    }
    
    public static String formatDate(Date date, String format) {
        if (date == null) {
            return "";
        }
        return getDateFormat(format).format(date);
    }
    
    public static String formatDate(String strDate, String parsePattern, String formatPattern) {
        if (strDate == null) {
            return "";
        }
        Date date;
        try {
            // An unparseable string gives an empty result rather than an exception.
            date = getDateFormat(parsePattern).parse(strDate);
        } catch (ParseException e) {
            return "";
        }
        return new SimpleDateFormat(formatPattern, SYMBOLS).format(date);
    }
	
    private static DateFormat getDateFormat (String format) {
        return new SimpleDateFormat(format);
    }
    
    public static String formatDate(Date date){
        return new SimpleDateFormat("dd.MM.yyyy").format(date);
    }
}
