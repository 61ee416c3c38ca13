/*
 * Writes operation rows as CSV text to a caller-supplied stream, encoding every cell, separator
 * and line end in Cp1251. Columns follow CsvSbpMerchantOpersField declaration order. The header
 * row uses each field's title, and for each data row every field's preparer turns the row map into
 * a cell.
 */
package com.melrinia.ibank.export.machine.sbp.csv;

import com.melrinia.ibank.export.machine.CsvSeparatorType;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CsvSbpMerchantOpersExporter {

    private CsvSeparatorType separator;

    private OutputStream outputStream;

    /**
     * Makes the header appear once per exporter, so later export calls on the same instance append
     * only data rows.
     */
    private boolean isHeaderWritten;

    private List<CsvSbpMerchantOpersField> csvFields;

    public CsvSbpMerchantOpersExporter(CsvSeparatorType separator, OutputStream outputStream) {
        this.separator = separator;
        this.outputStream = outputStream;
        csvFields = new ArrayList<>(Arrays.asList(CsvSbpMerchantOpersField.values()));
    }

    public void export(Iterator<Map<String, String>> operations) {
        try {
            if (!isHeaderWritten) {
                writeLine(getHeader());
                isHeaderWritten = true;
            }

            while (operations.hasNext()) {
                writeLine(getValues(operations.next()));
            }
        } catch (IOException ex) {
            throw new RuntimeException("Ошибка при экспорте выписки", ex);
        }
    }

    /**
     * Emits the cells joined by the separator symbol and writes CRLF after the last one; an empty
     * list writes nothing, not even a line break.
     */
    private void writeLine(List<String> line) throws IOException {

        Iterator<String> iter = line.iterator();

        while (iter.hasNext()) {
            outputStream.write(iter.next().getBytes("Cp1251"));
            if (iter.hasNext()) {
                outputStream.write(separator.getSymbol().getBytes("Cp1251"));
            } else {
                outputStream.write("\r\n".getBytes("Cp1251"));
            }
        }
    }

    private List<String> getHeader() {
        List<String> header = new ArrayList<>(csvFields.size());
        for (CsvSbpMerchantOpersField field : csvFields) {
            header.add(field.getHeader());
        }
        return header;
    }

    private List<String> getValues(Map<String, String> operationFields) {
        List<String> operation = new ArrayList<>(csvFields.size());
        for (CsvSbpMerchantOpersField field : csvFields) {
            operation.add(field.getPreparer().getPreparedValue(operationFields, separator));
        }
        return operation;
    }
}
