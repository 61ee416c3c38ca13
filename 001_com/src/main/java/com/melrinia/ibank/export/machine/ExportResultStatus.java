/*
 * Export outcome codes, each carrying a Russian and an English display text.
 */
package com.melrinia.ibank.export.machine;

import java.util.Locale;
import java.util.Objects;

public enum ExportResultStatus {
    OK("OK", "OK"), ERROR("Ошибка", "Error"), NO_DATA("Нет данных для экспорта", "No data to export"), NO_OPERATION("Нет операций", "No operations");

    private final String ruDescription;
    private final String enDescription;

    ExportResultStatus(String ruDescription, String enDescription) {
        this.ruDescription = ruDescription;
        this.enDescription = enDescription;
    }

    /**
     * Picks the text by the locale's language only, so ru_RU and ru both give the Russian text. A
     * null locale throws NullPointerException, and any language other than ru or en throws
     * IllegalArgumentException.
     */
    public final String getDescription(Locale locale) {
        Objects.requireNonNull(locale, "Необходимо указать локаль");

        String language = locale.getLanguage();
        if ("ru".equals(language)) {
            return this.ruDescription;
        } else if ("en".equals(language)) {
            return this.enDescription;
        } else {
            throw new IllegalArgumentException("Неподдерживаемая локаль: " + language);
        }
    }


}
