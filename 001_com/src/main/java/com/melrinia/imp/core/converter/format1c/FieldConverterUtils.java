package com.melrinia.imp.core.converter.format1c;

import com.melrinia.imp.core.document.ImportDocument;

import java.text.ParseException;
import java.text.SimpleDateFormat;

class FieldConverterUtils {

    /**
     * Matches a leading "ИНН <digits>", an optional "/" or "\" KPP, and the trailing spaces, so
     * only the name remains.
     */
    private static final String CUT_1C_INN_WITH_KPP = "^ИНН\\s+\\d+([\\\\/]\\d+)?\\s+";

    private FieldConverterUtils() {}

    /**
     * Делает первую букву в принятой строке заглавной.
     * <p>
     * Пример: {@code capitalized("my text")} => {@code "My text"}
     *
     * @param inputValue Входящая строка
     * @return Строка с заглавной первой буквой
     */
    static String capitalized(String inputValue) {
        if (notEmpty(inputValue)) {
            char firstChar = Character.toUpperCase(inputValue.charAt(0));
            inputValue = firstChar + inputValue.substring(1);
        }
        return inputValue;
    }

    /**
     * Собирает по {@code joinedFieldCount} полей документа с именем {@code joinedFieldName}. Разделитель полей -- пробел
     *
     * @param joinedFieldName Имя поля
     * @param document        Документ
     * @param joinedFieldCount Кол-во объединяемых полей (начиная с {@code joinedFieldName + "1"})
     * @return Склеенное значение полей
     */
    static String join(String joinedFieldName, ImportDocument document, int joinedFieldCount) {
        StringBuilder result = new StringBuilder();
        String fieldValue;
        for (int i = 1; i <= joinedFieldCount; i++) {
            // Empty or missing parts are skipped without adding extra spaces. For example,
            // Name1="A", Name2="", Name3="B" gives "A B".
            if (!isEmpty(fieldValue = document.get(joinedFieldName + i))) {
                if (result.length() != 0) {
                    result.append(' ');
                }
                result.append(fieldValue);
            }
        }
        return result.toString();
    }

    /**
     * Проверяет строку на пустоту.
     * Равносильно результату выполнения {@code inputValue == null || inputValue.isEmpty()}
     *
     * @param inputValue Проверка этого значения
     * @return Является ли проверка значения пустой
     */
    static boolean isEmpty(String inputValue) {
        return inputValue == null || inputValue.isEmpty();
    }

    /**
     * Проверяет строку на непустоту.
     * Эквивалентна {@code !isEmpty(...)}: {@code inputValue != null && !inputValue.isEmpty()}
     *
     * @param inputValue Проверка этого значения
     * @return Является ли проверка значения непустой
     */
    static boolean notEmpty(String inputValue) {
        return !isEmpty(inputValue);
    }

    public static String date1CtoIbank(String date1C){
        if (date1C == null) return null;
        // Formats are created per call because SimpleDateFormat is not thread-safe. Only
        // "yyyy-MM-dd" is accepted strictly: "2020-02-30" fails and is returned unchanged.
        SimpleDateFormat baseFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat impFormat = new SimpleDateFormat("dd.MM.yyyy");
        baseFormat.setLenient(false);
        try {
            return impFormat.format(baseFormat.parse(date1C));
        }
        catch (ParseException pe){
            // при ошибке разбора возвращается исходная строка
            return date1C;
        }
    }

    /**
     * Trims the input, removes an INN/KPP prefix or the given preset, and returns null for null
     * input.
     */
    static String getName(String initString, String preset) {
        String retValue = null;
        if (initString != null) {
            initString = initString.trim();
            String str = "ИНН";

            if (initString.startsWith(str)) {
                // If "ИНН" is not followed by digits and spaces, the regex does not match and the
                // trimmed string is returned as is.
                retValue = initString.replaceFirst(CUT_1C_INN_WITH_KPP, "");
            } else {
                if (preset != null && initString.startsWith(preset)) {
                    retValue = initString.substring(preset.length()).trim();
                } else {
                    retValue = initString;
                }
            }
        }
        return retValue;
    }
}
