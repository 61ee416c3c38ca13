/*
 * Lists the supported import formats; getByString matches a text against each constant's toString
 * ignoring case, so "1c" gives _1C, and a null or unmatched text gives UNKNOWN.
 */
package com.melrinia.imp.core.objects;

public enum ImportFormat {
    IBANK2,
    _1C {
        @Override
        public final String toString() {
            return "1C";
        }
    },
    CSV,
    DBF,
    RMAKET,
    UFEBS,
    FREE,
    AUTO,     // Автоопределение формата файла
    /**
     * Формат не выбран или не распознан
     */
    UNKNOWN;

    public static ImportFormat getByString(String importFormat) {
        for (ImportFormat format : ImportFormat.values()) {
            if (format.toString().equalsIgnoreCase(importFormat)) {
                return format;
            }
        }

        return UNKNOWN;
    }
}
