/*
 * A string-to-string map that names the keys of report export parameters.
 */
package com.melrinia.sinker.services.impl.export.model;

import java.util.HashMap;

/**
 * The class extends HashMap, so every map operation applies, and the constants serve only as key
 * names.
 */
public class ReportExportData extends HashMap<String, String> {

    public static final String BEGIN_DATE = "beginDate";
    public static final String END_DATE = "endDate";
    public static final String ACCOUNT = "account";
    public static final String BUDGET_NAME = "budgetName";
    public static final String CONTRACT_DATE = "contractDate";
    public static final String BUDGET_STATUS = "budgetStatus";
    public static final String REPORT_TYPE = "reportType";

    /**
     * HashMap.get returns null when no REPORT_TYPE entry has been put.
     */
    public String getReportType() {
        return get(REPORT_TYPE);
    }
}
