/*
 * Writes bank statement operations as CSV. The constructor fixes the column list from the field
 * enum, dropping columns according to the helper flags and the single-account mode. export writes
 * a header once, then one line per operation, with values joined by the chosen separator and
 * encoded as Cp1251. Each operation map is copied, given the organization name, and passed to each
 * column's processor in turn. The column list and the header flag persist across export calls on
 * the same instance.
 */
package com.melrinia.ibank.export.machine.opers.csv;

import com.melrinia.ibank.export.MachineExportUtils;
import com.melrinia.ibank.export.machine.CsvSeparatorType;
import com.melrinia.ibank.export.machine.opers.OpersExportInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CsvOpersExporter {

    private CsvSeparatorType separator;
    private OutputStream outputStream;
    /**
     * Set after the first export. Later calls only append rows, or are refused in single-account
     * mode.
     */
    private boolean isHeaderWritten = false;
    private List<CsvOpersField> csvOpersFields;
    private boolean isOrganizationNameVisible;
    private boolean isSingleAccount;
    private CsvOpersExporterHelper helper;

    public CsvOpersExporter(CsvOpersExporterHelper helper, CsvSeparatorType separator, boolean isSingleAccount, OutputStream outputStream) {
        this.helper = helper;
        this.separator = separator;
        this.outputStream = outputStream;
        this.isSingleAccount = isSingleAccount;
        // The client column appears only when the helper allows client names and also reports a
        // multiclient setup.
        this.isOrganizationNameVisible = helper.isExportClientName() && (helper.isMulticlient());

        // Columns keep the enum's declaration order. The copy into an ArrayList is needed because
        // the fixed-size Arrays.asList view does not support remove.
        csvOpersFields = new ArrayList<CsvOpersField>(Arrays.asList(CsvOpersField.values()));
        if (!helper.isExportOperId()) {
            csvOpersFields.remove(CsvOpersField.OPER_ID);
        }
        if (!isOrganizationNameVisible) {
            csvOpersFields.remove(CsvOpersField.ORGANIZATION_NAME);
        }
        // The reserved field and ruble coverage columns are kept only for single-account exports;
        // even then, the ruble column may still be dropped in export.
        if (!isSingleAccount) {
            csvOpersFields.remove(CsvOpersField.REZ_FIELD);
            csvOpersFields.remove(CsvOpersField.OPER_RUR);
        }
    }

    public void export(Iterator<Map<String, String>> opersTopicIt, OpersExportInfo reportInfo) {
        String organizationName = null;
        try {
            if (isSingleAccount || isOrganizationNameVisible) {

                if (isSingleAccount) {
                    String accountCurrency = helper.getAccountCurrency(reportInfo);
                    // The column is dropped before the header is written, so the header and rows
                    // have the same columns. getAccountCurrency must not return null, or equals
                    // throws NullPointerException.
                    if (accountCurrency.equals("RUB")) {
                        csvOpersFields.remove(CsvOpersField.OPER_RUR);
                    }
                }

                if (isOrganizationNameVisible) {
                    organizationName = helper.getOrganizationName(reportInfo.getOrganizationId());
                }
            }

            // a single-account exporter may only write one statement
            if (!isHeaderWritten) {
                writeLine(getHeader());
                isHeaderWritten = true;
            } else if (isSingleAccount) {
                throw new RuntimeException(
                        "Нельзя экспортировать выписку этим экспортером по более чем одному счету");
            }

            while (opersTopicIt.hasNext()) {
                // A fresh map per row leaves the iterator's map unchanged when the organization
                // name key is added. The name is null when the client column is hidden, which
                // HashMap accepts.
                Map<String, String> reportTopicData = new HashMap<String, String>();
                reportTopicData.putAll(opersTopicIt.next());
                reportTopicData.put(CsvLineData.ORGANIZATION_NAME_FIELD, organizationName);
                writeLine(getValues(
                        new CsvLineData(reportTopicData, separator)));
            }
        } catch (IOException e) {
            // Stream IOExceptions are rethrown unchecked with the cause kept. The stream is
            // neither flushed nor closed here.
            throw new RuntimeException("Ошибка при экспорте выписки", e);
        }
    }

    /**
     * Writes the values separated by the separator symbol and ends with CRLF after the last one.
     * An empty list writes nothing, not even the line break.
     */
    private void writeLine(List<String> vals) throws IOException {
        for (Iterator<String> it = vals.iterator(); it.hasNext();) {
            outputStream.write(it.next().getBytes("Cp1251"));
            if (it.hasNext()) {
                outputStream.write(separator.getSymbol().getBytes("Cp1251"));
            } else {
                outputStream.write("\r\n".getBytes("Cp1251"));
            }
        }
    }

    private List<String> getHeader() {
        List<String> res = new ArrayList<String>(csvOpersFields.size());
        for (CsvOpersField csvOpersField : csvOpersFields) {
            res.add(csvOpersField.getOpersFieldName());
        }
        return res;
    }

    private List<String> getValues(CsvLineData csvLineData) {
        List<String> res = new ArrayList<String>(csvOpersFields.size());
        for (CsvOpersField csvOpersField : csvOpersFields) {
            String value = csvOpersField.getProcessor().process(csvLineData);
            // Values that the isBlank check rejects are written as empty cells, so every column
            // still yields a cell.
            res.add(MachineExportUtils.isBlank(value) ? "" : value);
        }
        return res;
    }
}
