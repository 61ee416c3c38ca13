/*
 * Carries one statement row's field map together with the CSV separator, so each column processor
 * can read its value and format it for that separator.
 */
package com.melrinia.ibank.export.machine.opers.csv;

import com.melrinia.ibank.export.machine.CsvSeparatorType;

import java.util.Map;

public class CsvLineData {

    /**
     * Extra map key under which the exporter stores the organization name next to the operation's
     * own fields.
     */
    public static final String ORGANIZATION_NAME_FIELD = "ORGANIZATION_NAME_FIELD";
    private Map<String, String> reportTopicData;
    private CsvSeparatorType separator;

    public CsvLineData(Map<String, String> reportTopicData, CsvSeparatorType separator) {
        this.reportTopicData = reportTopicData;
        this.separator = separator;
    }

    public Map<String, String> getReportTopicData() {
        return reportTopicData;
    }

    public CsvSeparatorType getSeparator() {
        return separator;
    }
}
