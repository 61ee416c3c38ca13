/*
 * Turns a field's formater and format rule into one of six field kinds; the ContentField
 * constructor calls resolveFieldType, and that kind then decides how values are parsed, turned
 * into strings and exported.
 */
package com.melrinia.sinker.content;

/**
 * Типы полей контента
 */
public enum ContentFieldType {
    TFT_STRING,
    TFT_INTEGER,
    TFT_REAL,
    TFT_DATE,
    TFT_TIMESTAMP,
    TFT_LIST,;

    static ContentFieldType resolveFieldType(String formater, String formatRule){
        // A "number" formater needs a non-null rule; a lowercase "i" in the rule gives integer, so
        // a rule such as "10.2" yields real.
        if ("number".equalsIgnoreCase(formater) && formatRule.contains("i")) {
            return TFT_INTEGER;
        }
        if ("number".equalsIgnoreCase(formater) && !formatRule.contains("i")) {
            return TFT_REAL;
        }
        if ("date".equalsIgnoreCase(formater) && ".".equals(formatRule)) {
            return TFT_DATE;
        }
        if ("date".equalsIgnoreCase(formater) && ".ts".equalsIgnoreCase(formatRule)) {
            return TFT_TIMESTAMP;
        }
        if ("list".equalsIgnoreCase(formater)) {
            return TFT_LIST;
        }
        // Any other combination falls back to string, including a null formater or "date" with a
        // rule other than "." or ".ts".
        return TFT_STRING;
    }
}
