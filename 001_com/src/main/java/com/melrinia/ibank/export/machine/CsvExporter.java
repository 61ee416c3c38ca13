/*
 * Writes rows of string maps to a byte stream as delimited text in the Cp1251 encoding. A
 * CsvReportProcessor supplies the header titles once and turns each map into a list of cells.
 * writeLine escapes each cell for the chosen separator and joins the cells into one line.
 */
package com.melrinia.ibank.export.machine;

import com.melrinia.ibank.export.MachineExportUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CsvExporter {

    private OutputStream outputStream;
    private CsvSeparatorType separator;
    private CsvReportProcessor processor;

    public CsvExporter(CsvSeparatorType separator, OutputStream outputStream, CsvReportProcessor processor) {
        this.separator = separator;
        this.outputStream = outputStream;
        this.processor = processor;
    }

    /**
     * The header goes out only when there is at least one row, so an empty iterator leaves the
     * stream untouched. The stream is never flushed or closed here.
     */
    public void export(Iterator<Map<String, String>> iterator) {
        if (iterator.hasNext()) {
            writeLine(processor.getHeaderElements());
        }

        while (iterator.hasNext()) {
            writeLine(processor.getContentElements(iterator.next()));
        }
    }

    private void writeLine(List<String> content) {
        for (Iterator<String> iter = content.iterator(); iter.hasNext(); ) {
            try {
                outputStream.write(MachineExportUtils.escapeCsvValue(iter.next(), separator).getBytes("Cp1251"));
                if (iter.hasNext()) {
                    outputStream.write(separator.getSymbol().getBytes("Cp1251"));
                } else {
                    outputStream.write("\r\n".getBytes("Cp1251"));
                }
            } catch (IOException e) {
                throw new RuntimeException("Ошибка экспорта", e);
            }
        }
    }
}
