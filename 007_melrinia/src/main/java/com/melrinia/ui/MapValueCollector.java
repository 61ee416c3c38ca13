package com.melrinia.ui;

import com.melrinia.ibank.export.machine.budget_reports.CsvBudgetItemReportProcessor;

import java.util.List;
import java.util.Map;

/**
 * Rows of the budget item operations export: the columns and status names of 001's
 * CsvBudgetItemReportProcessor, served as a DataProvider.
 */
public class MapValueCollector extends CsvBudgetItemReportProcessor implements DataProvider {

    /**
     * @param statusNames status names by status code
     */
    public MapValueCollector(Map statusNames) {
        super(statusNames);
    }

    public List getItems() {
        return getHeaderElements();
    }

    public List getFilteredItems(Map row) {
        return getContentElements(row);
    }
}
