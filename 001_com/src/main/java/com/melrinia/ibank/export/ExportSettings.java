/*
 * Immutable IExportSettings that holds the CSV separator type given at construction and returns it
 * unchanged.
 */
package com.melrinia.ibank.export;

import com.melrinia.ibank.export.machine.CsvSeparatorType;

public class ExportSettings implements IExportSettings {

    private final CsvSeparatorType separatorType;

    public ExportSettings(CsvSeparatorType separatorType) {
        this.separatorType = separatorType;
    }

    @Override
    public CsvSeparatorType getSeparatorType() {
        return separatorType;
    }
}
