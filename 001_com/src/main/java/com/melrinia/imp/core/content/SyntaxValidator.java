/*
 * Checks the syntax of import field values. validateField requires the value to round-trip
 * unchanged through the field's formatter, and for "date" fields it also runs validateDate.
 * validateRequiredField rejects empty values. Both report failure by throwing ImportException,
 * never by returning false.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.exception.ImportException;
import com.melrinia.imp.core.source.IFieldMetaSource;
import com.melrinia.imp.core.utils.CompositeName;
import com.melrinia.imp.core.utils.ImportUtils;

import java.text.Format;
import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;

class SyntaxValidator {

    private final IFieldMetaSource fieldMetaSource;

    SyntaxValidator(IFieldMetaSource fieldMetaSource) {
        this.fieldMetaSource = fieldMetaSource;
    }

    boolean validateField(String fieldPath, String fieldValue, InfField infField) {
        try {
            Format formatter = fieldMetaSource.getFormatter(infField);
            // The value must equal both its formatted form and the object parsed from it, so any
            // normalization the formatter applies counts as incorrect.
            boolean correct = formatter.format(fieldValue).equals(fieldValue) &&
                    formatter.parseObject(fieldValue).equals(fieldValue);
            if (correct && "date".equals(infField.getFormatter())) {
                correct = validateDate(fieldValue);
            }
            if (!correct) {
                throw new ImportException(getIncorrectValueMessage(fieldPath, infField.getNativeName()));
            }
            return true;
        } catch (ParseException e) {
            throw new ImportException(getIncorrectValueMessage(fieldPath, infField.getNativeName()), e);
        }
    }

    boolean validateDate(String dateStr) {
        //Проверка даты в формате ДД.ММ.ГГГГ с годом от 1900 до 2100

        int cnt = 0;
        for (char c : dateStr.toCharArray()) {
            if (c == '.')
                cnt++;
        }
        if(cnt!=2)
            return false;
        String[] tokens = dateStr.split("\\.");
        // This catches cases like "01.02." which has two dots, but split drops the trailing empty
        // token and returns two parts.
        if(tokens.length!=3)
            return false;

        String dayStr = tokens[0];
        String monthStr = tokens[1];
        String yearStr = tokens[2];
        // Non-numeric parts are rejected here, before the length checks.
        int day;
        int month;
        int year;
        try {
            day = Integer.parseInt(dayStr);
            month = Integer.parseInt(monthStr);
            year = Integer.parseInt(yearStr);
        } catch (NumberFormatException e) {
            return false;
        }

        // Widths are exact: "1.02.2020" fails because its day part "1" is not two characters.
        if( yearStr.length() != 4)
            return false;
        if( monthStr.length() != 2)
            return false;
        if( dayStr.length() != 2)
            return false;
        if( year < 1900 || year > 2100 )
            return false;
        if( month <= 0 || month > 12)
            return false;
        if(day <=0){
            return false;
        }
        // The month's real length comes from the calendar, so leap years are handled: "29.02.2000"
        // passes but "29.02.1900" fails, since 1900 is not a Gregorian leap year.
        Calendar cal = new GregorianCalendar(year, month - 1, 1);
        int maxday = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        if( day > maxday )
            return false;

        return true;
    }

    boolean validateRequiredField(String fieldValue, InfField infField) {
        // Failure is reported only by throwing, using the field's native name.
        if (ImportUtils.isEmpty(fieldValue)) {
            throw new ImportException("Не заполнено обязательное поле: '" + infField.getNativeName() + "'");
        }
        return true;
    }

    private String getIncorrectValueMessage(String fieldPath, String fieldName) {
        StringBuilder msg = new StringBuilder("Неверное значение");
        CompositeName cn = CompositeName.make(fieldPath);
        // The record number is shown 1-based, so index 0 is reported as "N 1", and it appears only
        // when the path yields a composite name.
        if (cn != null) {
            msg.append(" в записи N ").append(cn.getIndex() + 1);
        }
        msg.append(" в поле: '").append(fieldName).append("'");
        return msg.toString();
    }
}
