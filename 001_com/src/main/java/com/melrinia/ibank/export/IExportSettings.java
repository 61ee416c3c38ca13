/*
 * Supplies the CSV separator type that export formatting should use.
 */
package com.melrinia.ibank.export;

import com.melrinia.ibank.export.machine.CsvSeparatorType;

public interface IExportSettings {
    CsvSeparatorType getSeparatorType();
}
