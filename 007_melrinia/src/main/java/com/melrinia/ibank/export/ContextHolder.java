/*
 * Holds a CsvSeparator fixed at construction and returns that same reference as the
 * SettingsProvider settings.
 */
package com.melrinia.ibank.export;

import com.melrinia.ui.CsvSeparator;

public class ContextHolder implements SettingsProvider {
    private final CsvSeparator context;

    public ContextHolder(CsvSeparator context) {
        this.context = context;
    }

    public CsvSeparator getSettings() {
        return context;
    }
}
