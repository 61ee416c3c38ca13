/*
 * Turns budget summary rows into seven CSV cells, one per ExportReportField constant. Header
 * titles and values are taken in the same declaration order.
 */
package com.melrinia.ibank.export.machine.budget_reports;

import com.melrinia.ibank.export.machine.CsvReportProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CsvBudgetReportProcessor implements CsvReportProcessor {

    /**
     * Constant names double as the row map keys.
     */
    public enum ExportReportField {
        CODE("Код статьи"),
        DESCRIPTION("Наименование"),
        SUM_LIMIT("Лимит"),
        SUM_FACT("Исполнено"),
        SUM_PROCESSING("На обработке"),
        SUM_REMAINDER("Остаток"),
        PERCENT("% исполнения");

        public final String title;

        ExportReportField(String title) {
            this.title = title;
        }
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
            // Values are passed through untrimmed, and a key missing from the row yields a null
            // cell. For example, a row without SUM_FACT has null in the fourth column.
            resultElements.add(dataItem.get(exportReportField.name()));
        }

        return resultElements;
    }
}
