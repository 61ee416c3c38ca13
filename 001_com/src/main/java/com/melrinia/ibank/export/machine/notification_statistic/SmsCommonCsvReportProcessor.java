/*
 * Supplies CSV header titles and row cells through CsvReportProcessor for a per-client summary
 * report. Each instance starts with three columns (client name, client INN, message count) and
 * adds a fourth, the SMS parts count, only when the address type is 0. Header and content both
 * iterate the same list, so the columns stay aligned.
 */
package com.melrinia.ibank.export.machine.notification_statistic;

import com.melrinia.ibank.export.MachineExportUtils;
import com.melrinia.ibank.export.machine.CsvReportProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Формирует строки общего CSV-отчёта по клиентам
 */
public class SmsCommonCsvReportProcessor implements CsvReportProcessor {
    private static final int SMS_CHANNEL_CODE = 0;

    /**
     * The list belongs to each instance, so whether the PARTS column is added depends only on this
     * instance's constructor argument.
     */
    private List<ExportReportFields> exportReportFields = new ArrayList<ExportReportFields>() {{
        add(ExportReportFields.CLIENT_NAME);
        add(ExportReportFields.CLIENT_INN);
        add(ExportReportFields.MESSAGES);
    }};

    public SmsCommonCsvReportProcessor(int addressType) {
        // Поле с количеством SMS выдаётся только для SMS-канала
        if (addressType == SMS_CHANNEL_CODE)
            exportReportFields.add(ExportReportFields.PARTS);
    }


    public List<String> getHeaderElements() {
        List<String> headerList = new ArrayList<String>();
        for (ExportReportFields reportField : exportReportFields) 
            headerList.add(reportField.title);
        return headerList;
    }

    /**
     * Cells are looked up by constant name in list order; a row {CLIENT_NAME=A, CLIENT_INN=1,
     * MESSAGES=2} under address type 1 gives A, 1, 2, and any key the row lacks yields null before
     * trimToEmpty.
     */
    public List<String> getContentElements(Map<String, String> contentMap) {
        List<String> contentList = new ArrayList<String>();
        for (ExportReportFields reportField : exportReportFields)
            contentList.add(MachineExportUtils.trimToEmpty(contentMap.get(reportField.name())));
        return contentList;
    }

    enum ExportReportFields {
        CLIENT_NAME("Клиент"),
        CLIENT_INN("ИНН клиента"),
        MESSAGES("Количество сообщений"),
        PARTS("Количество SMS");

        private final String title;

        ExportReportFields(String title) {
            this.title = title;
        }
    }
}
