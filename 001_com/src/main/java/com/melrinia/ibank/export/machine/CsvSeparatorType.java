package com.melrinia.ibank.export.machine;

import java.util.Locale;

public enum CsvSeparatorType {

    COMMA(",", "Запятая", "Comma"),
    TAB("\t", "Табуляция", "Tab"),
    SEMICOLON(";", "Точка с запятой", "Semicolon"),
    ;

    private String symbol;
    private String ruDescription;
    private String enDescription;

    CsvSeparatorType(String symbol, String ruDescription, String enDescription) {
        this.symbol = symbol;
        this.ruDescription = ruDescription;
        this.enDescription = enDescription;
    }

    public final String getSymbol() {
        return symbol;
    }

    /**
     * @param separator Символ разделителя
     * @return Значение CsvSeparatorType, соответствующее символу разделителя
     * @throws IllegalArgumentException Если символ разделителя неизвестный
     */
    public static CsvSeparatorType getValueOf(String separator) {
        // Matching is on the exact symbol string, so null or an unlisted character falls through
        // to the exception.
        for (CsvSeparatorType separatorType : CsvSeparatorType.values()) {
            if (separatorType.getSymbol().equals(separator)) {
                return separatorType;
            }
        }

        throw new IllegalArgumentException("Неизвестный символ разделителя '" + separator + "'");
    }

    /**
     * @param locale Локаль, для которой опеределяется описание типа разделителя
     * @return Описание в соответствии с переданной локалью
     * @throws NullPointerException     Если не указана локаль
     * @throws IllegalArgumentException Если неподдерживаемая локаль
     */
    public final String getDescription(Locale locale) {
        if (locale == null) {
            throw new NullPointerException("Необходимо указать локаль");
        }

        // Only the language part of the locale counts, so ru_RU and ru give the same text; any
        // other language is rejected.
        String language = locale.getLanguage();
        if ("ru".equals(language)) {
            return ruDescription;
        } else if ("en".equals(language)) {
            return enDescription;
        } else {
            throw new IllegalArgumentException("Неподдерживаемая локаль: " + language);
        }
    }
}
