/*
 * Lists three CSV field separators, each with its symbol and a Russian and an English display
 * name; fromSymbol maps a separator string back to its constant, and getDisplayName picks the name
 * by locale language.
 */
package com.melrinia.ui;

import java.util.Locale;

/**
 * Разделитель для файла формата CSV.
 */
public enum CsvSeparator {

    COMMA(",", "Запятая", "Comma"), TAB("\t", "Табуляция", "Tab"), SEMICOLON(";", "Точка с запятой", "Semicolon");

    private String symbol;

    private String ruName;

    private String enName;

    private CsvSeparator(String symbol, String ruName, String enName) {
        this.symbol = symbol;
        this.ruName = ruName;
        this.enName = enName;
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * Возвращает элемент перечисления по символу-разделителю
     *
     * @param symbol символ-разделитель
     * @return найденный элемент перечисления
     * @throws IllegalArgumentException если параметр не соответствует ни одному элементу перечисления
     */
    public static CsvSeparator fromSymbol(String symbol) {
        // Matching is exact string equality, so "\t" gives TAB, but null or a padded value such as
        // ", " reaches the exception.
        for (CsvSeparator separator : values()) {
            if (separator.getSymbol().equals(symbol)) {
                return separator;
            }
        }
        throw new IllegalArgumentException("Неизвестный символ разделителя '" + symbol + "'");
    }

    public String getDisplayName(Locale locale) {
        // Only the locale's language counts: any Russian locale gives ruName, any English one
        // gives enName, and every other language is rejected.
        if (locale == null) {
            throw new NullPointerException("Необходимо указать локаль");
        } else if ("ru".equals(locale.getLanguage())) {
            return ruName;
        } else if ("en".equals(locale.getLanguage())) {
            return enName;
        } else {
            throw new IllegalArgumentException("Неподдерживаемая локаль: " + locale.getLanguage());
        }
    }
}
