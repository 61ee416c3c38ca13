package com.melrinia.ui;

import com.melrinia.ibank.export.machine.budget_reports.CsvBudgetReportProcessor.ExportReportField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Both lists follow the declaration order of ExportReportField values, so positions in the two lists line
 * up.
 */
public class EnumValueCollector implements DataProvider {
    public List getItems() {
        List items = new ArrayList();
        for (ExportReportField field : ExportReportField.values()) {
            items.add(field.title);
        }
        return items;
    }

    public List getFilteredItems(Map map) {
        List items = new ArrayList();
        for (ExportReportField field : ExportReportField.values()) {
            // Keys are the constant names, not captions; an absent key adds null, so the list
            // length always equals the value count.
            items.add(map.get(field.name()));
        }
        return items;
    }
}
