/*
 * Writes rows of strings as delimited text to an output stream, encoded as Cp1251. writeRows emits
 * the provider's header line once, and only when the iterator yields at least one element. It then
 * writes one line per map, filtered through the provider, and each field is escaped by
 * ExportTextUtils.escapeCsv using the separator settings.
 */
package com.melrinia.ui;

import com.melrinia.ibank.export.ExportTextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ExportWriter {
    private OutputStream output;
    private CsvSeparator settings;
    private DataProvider rowProvider;

    public ExportWriter(CsvSeparator settings, OutputStream output, DataProvider rowProvider) {
        this.settings = settings;
        this.output = output;
        this.rowProvider = rowProvider;
    }

    public void writeRows(Iterator iterator) {
        if (iterator.hasNext()) {
            writeLine(rowProvider.getItems());
        }
        while (iterator.hasNext()) {
            writeLine(rowProvider.getFilteredItems((Map) iterator.next()));
        }
    }

    /**
     * Fields are joined by the settings symbol, and the last one is followed by CRLF. An empty
     * list writes nothing, not even a line break. Elements must be Strings. A write failure
     * becomes an unchecked exception and leaves the line partly written.
     */
    private void writeLine(List line) {
        Iterator iterator = line.iterator();
        while (iterator.hasNext()) {
            try {
                output.write(ExportTextUtils.escapeCsv((String) iterator.next(), settings).getBytes("Cp1251"));
                if (iterator.hasNext()) {
                    output.write(settings.getSymbol().getBytes("Cp1251"));
                } else {
                    output.write("\r\n".getBytes("Cp1251"));
                }
            } catch (IOException e) {
                throw new RuntimeException("Ошибка экспорта", e);
            }
        }
    }
}
