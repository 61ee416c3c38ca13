/*
 * Turns budget-item operation rows into CSV cells in a fixed column order, given by the
 * declaration order of ExportReportField. Header and content both walk that order, so moving a
 * constant moves its title and its value together.
 */
package com.melrinia.ibank.export.machine.budget_reports;

import com.melrinia.ibank.export.MachineExportUtils;
import com.melrinia.ibank.export.machine.CsvReportProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CsvBudgetItemReportProcessor implements CsvReportProcessor {

    /**
     * Each constant's name is the key looked up in a data row, and its title is the header text.
     */
    enum ExportReportField {
        OPER_DATE("Дата операции"),
        DATE_DOC("Дата документа"),
        NUM_DOC("Номер документа"),
        AMOUNT("Сумма"),
        EXPENSE("Исполнение нарастающим итогом"),
        PERCENT("% исполнения"),
        ST("Статус"),
        RECIPIENT("Контрагент"),
        RECIPIENT_BANK_BIC("БИК банка контрагента"),
        RECIPIENT_BANK_NAME("Банк контрагента"),
        RECIPIENT_ACCOUNT("Счет контрагента");
        
        private final String title;
        
        ExportReportField(String title) {
            this.title = title;
        }
    }

    private Map<Integer, String> statusNames;

    /**
     * @param dsStatus Соответствие кодов статусов их наименованиям.
     */
    public CsvBudgetItemReportProcessor(Map<Integer, String> dsStatus) {
        // The map is kept by reference, not copied.
        this.statusNames = dsStatus;
    }
    
    @Override
    public List<String> getHeaderElements() {
        List<String> result = new ArrayList<String>();
        for (ExportReportField exportReportField : ExportReportField.values()) {
            result.add(exportReportField.title);
        }
        return result;
    }

    @Override
    public List<String> getContentElements(Map<String, String> dataItem) {
        List<String> resultElements = new ArrayList<String>();
        for (ExportReportField exportReportField : ExportReportField.values()) {
            // The column value is read by the constant's name, e.g. the key "AMOUNT".
            String value = MachineExportUtils.trimToEmpty(dataItem.get(exportReportField.name()));
            // код статуса заменяется его наименованием
            if (exportReportField == ExportReportField.ST) {
                // The status must be decimal integer text, since Integer.valueOf throws
                // NumberFormatException otherwise. For example, "3" maps to statusNames.get(3),
                // and a code absent from the map yields null in that cell.
                value = statusNames.get(Integer.valueOf(value));
            }
            resultElements.add(value);
        }
        return resultElements;
    }
}
