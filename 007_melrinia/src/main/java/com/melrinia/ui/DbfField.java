/*
 * Describes one column of a DBF table by name, type letter, width and decimal count, and converts
 * Java values to and from the text stored for that column. The constructor rejects any combination
 * the type rules forbid, so format2 and parse can rely on valid settings. It also loads the shared
 * localized bundle from which every error text is drawn. format2 pads a Number, String, Boolean or
 * Date to the field width, and parse reverses that after trimming.
 */
package com.melrinia.ui;

import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DbfField {
    /**
     * Shared by all instances; loadMessages adds the dbfField bundle to it only when that key is
     * not yet present.
     */
    private static ResourceManager messages = ResourceManager.getInstance();

    private String name;

    private char type;

    private int length;

    private int decimalCount;

    // конструктор
    //   проверяет аргументы
    //     если все в порядке, сохраняет их в свойствах
    //     если нет, кидает исключение
    public DbfField(String fieldName, char fieldType, int fieldLength, int fieldDecimalCount)
            throws ChainedException2 {

        // Loaded before any check so the exception texts below can be looked up; every instance
        // passes through here, so format2 and parse can use messages without loading them again.
        loadMessages();

        // Names of up to ten characters are accepted; eleven or more are refused.
        if (fieldName.length() > 10) {
            throw new ChainedException2(messages.getString("fieldNameError")
                    + " " + fieldName + ".");
        }
        // Only the five letters C, N, L, D and F are accepted, and the check is case-sensitive.
        if (fieldType != 'C' && fieldType != 'N' && fieldType != 'L'
                && fieldType != 'D' && fieldType != 'F') {
            throw new ChainedException2(messages.getString("fieldTypeError")
                    + " " + fieldType + ".");
        }
        if (fieldLength < 1) {
            throw new ChainedException2(messages
                    .getString("fieldLengthError")
                    + " " + fieldLength + "." + ".");
        }
        // Character width must stay below 254, so 253 is the widest C field.
        if (fieldType == 'C' && fieldLength >= 254) {
            throw new ChainedException2(messages
                    .getString("charFieldLengthError")
                    + " " + fieldLength + ".");
        }
        // Numeric widths must be under 21, giving 1 to 20; F fields get the same limit further
        // down.
        if (fieldType == 'N' && fieldLength >= 21) {
            throw new ChainedException2(messages
                    .getString("numFieldLengthError")
                    + " " + fieldLength + ".");
        }
        // Logical fields are exactly one character, matching the single Y or N that format2
        // writes.
        if (fieldType == 'L' && fieldLength != 1) {
            throw new ChainedException2(messages
                    .getString("booleanFieldLengthError")
                    + " " + fieldLength + ".");
        }
        // Date fields are exactly eight characters, matching the yyyyMMdd pattern used by format2
        // and parse.
        if (fieldType == 'D' && fieldLength != 8) {
            throw new ChainedException2(messages
                    .getString("dateFieldLengthError")
                    + " " + fieldLength + ".");
        }
        if (fieldType == 'F' && fieldLength >= 21) {
            throw new ChainedException2(messages
                    .getString("floatFieldLengthError")
                    + " " + fieldLength + ".");
        }
        if (fieldDecimalCount < 0) {
            throw new ChainedException2(messages
                    .getString("decCountShouldBeNotNegative")
                    + " "
                    + fieldDecimalCount
                    + ".");
        }
        // Only N and F fields may carry decimals.
        if ((fieldType == 'C' || fieldType == 'L' || fieldType == 'D')
                && fieldDecimalCount != 0) {
            throw new ChainedException2(messages
                    .getString("decCountShouldBeZero")
                    + " " + fieldDecimalCount + ".");
        }
        // At least one position must stay left of the decimal point: width 5 allows up to 4
        // decimals, which format2 turns into the pattern .####.
        if (fieldDecimalCount > fieldLength - 1) {
            throw new ChainedException2(messages
                    .getString("decCountLengthError")
                    + " " + fieldDecimalCount + ".");
        }

        // Assigned only after every check passes, so a thrown exception never leaves a half-set
        // field.
        name = fieldName;
        type = fieldType;
        length = fieldLength;
        decimalCount = fieldDecimalCount;
    }

    // геттер
    public String getName() {
        return name;
    }

    // геттер
    public char getType() {
        return type;
    }

    // геттер
    public int getLength() {
        return length;
    }

    // геттер
    public int getDecimalCount() {
        return decimalCount;
    }

    // форматирование поля заданного типа и длинны
    public String format2(Object value) throws ChainedException2 {

        if (type == 'N' || type == 'F') {

            if (value == null) {
                return spaces(getLength());
            }
            if (!(value instanceof Number)) {
                throw new ChainedException2(messages.getString("expectedNumber")
                        + " " + value.getClass() + ".");
            }
            Number number = (Number) value;

            // строит шаблон формата
            StringBuffer pattern = new StringBuffer(getLength());
            for (int i = 0; i < getLength(); i++) {
                pattern.append("#");
            }

            if (getDecimalCount() > 0) {
                pattern.setCharAt(getLength() - getDecimalCount() - 1, '.');
            }

            // The separator is fixed to '.' so the output does not depend on the default locale's
            // decimal symbol.
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setDecimalSeparator('.');

            DecimalFormat decimalFormat = new DecimalFormat(pattern.toString(),
                    symbols);

            // DecimalFormat rounds to the allowed decimals (half-even by default) but does not cap
            // integer digits, so oversized values are caught only by the length check below.
            String formatted = decimalFormat.format(number);

            int padding = getLength() - formatted.length();
            // With #####.##, 123.456 formats as 123.46 and gets two leading spaces; 1234567.5
            // yields nine characters, so padding is -1 and the value is rejected.
            if (padding < 0) {

                MessageFormat messageFormat = new MessageFormat(messages
                        .getString("valueNotMatchPattern"));
                throw new ChainedException2(messageFormat.format(new Object[] {
                        number, pattern }));

            }

            // Numbers are right-aligned by leading spaces.
            return spaces(padding) + formatted;

        } else if (type == 'C') {

            if (value == null) {
                return spaces(getLength());
            }
            if (!(value instanceof String)) {
                throw new ChainedException2(messages.getString("expectedString")
                        + " " + value.getClass() + ".");
            }
            String text = (String) value;

            // Text longer than the field is refused, not cut; shorter text is left-aligned with
            // trailing spaces.
            if (text.length() > getLength()) {
                MessageFormat messageFormat = new MessageFormat(messages
                        .getString("valueLongerThan"));
                throw new ChainedException2(messageFormat.format(new Object[] {
                        value, Integer.toString(getLength()) }));
            }

            return text + spaces(getLength() - text.length());

        } else if (type == 'L') {

            if (value == null) {
                // A missing logical value is written as false.
                value = new Boolean(false);
            }
            if (!(value instanceof Boolean)) {
                throw new ChainedException2(messages
                        .getString("expectedBoolean")
                        + " " + value.getClass() + ".");
            }
            Boolean flag = (Boolean) value;

            return flag.booleanValue() ? "Y" : "N";

        } else if (type == 'D') {

            if (value == null) {
                return spaces(getLength());
            }
            if (!(value instanceof Date)) {
                throw new ChainedException2(messages.getString("expectedDate")
                        + " " + value.getClass() + ".");
            }
            Date date = (Date) value;

            // Formatted in the default time zone, with a new SimpleDateFormat on each call.
            return new SimpleDateFormat("yyyyMMdd").format(date);

        } else {

            // Not reached for objects built by the constructor, which admits only the four handled
            // branches' five letters.
            throw new ChainedException2(messages.getString("unknownFieldType")
                    + " " + type + ".");
        }
    }

    // распарсивание строкового поля в соотв. объект Java
    public Object parse(String text) throws ChainedException2 {

        text = text.trim();

        if (type == 'N' || type == 'F') {
            // A blank numeric field reads as zero.
            if (text.equals("")) {
                text = "0";
            }
            try {
                // The result type depends on decimalCount: 0 gives BigInteger, so text such as
                // 12.5 fails with a wrapped NumberFormatException, while any positive count gives
                // Double.
                if (getDecimalCount() == 0) {
                    return new BigInteger(text);
                }
                return new Double(text);
            } catch (NumberFormatException e) {
                throw new ChainedException2(e);
            }
        } else if (type == 'C') {
            return text;
        } else if (type == 'L') {
            // Y, y, T and t mean true and N, n, F and f mean false; anything else, blank included,
            // raises an error.
            if (text.equals("Y") || text.equals("y")
                    || text.equals("T") || text.equals("t")) {
                return new Boolean(true);
            } else if (text.equals("N") || text.equals("n")
                    || text.equals("F") || text.equals("f")) {
                return new Boolean(false);
            } else {
                throw new ChainedException2(messages
                        .getString("unknownBooleanValue")
                        + " " + text + ".");
            }
        } else if (type == 'D') {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            try {
                // A blank date comes back as null, mirroring format2 writing spaces for a null
                // date.
                if ("".equals(text)) {
                    return null;
                }
                return dateFormat.parse(text);
            } catch (ParseException e) {
                throw new ChainedException2(e);
            }
        } else {
            throw new ChainedException2(messages.getString("unknownFieldType")
                    + " " + type + ".");
        }
    }

    // метод переопределния
    @Override
    public String toString() {
        return name;
    }

    // функция загрузки ресурсов
    private static void loadMessages() {
        if (messages.hasKey("dbfField")) {
            return;
        }
        AppContext2 context = AppContext2.getInstance();
        String localeCode = context.getLocaleCode();
        messages.addBundle("dbfField", DbfField.class
                .getResourceAsStream("rc/JDBField_" + localeCode + ".properties"));
    }

    // строка из заданного числа пробелов
    private String spaces(int count) {
        StringBuffer buffer = new StringBuffer(count);
        for (int i = 0; i < count; i++) {
            buffer.append(" ");
        }
        return buffer.toString();
    }
}
