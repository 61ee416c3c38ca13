/*
 * Supplies CSV header titles and row cells through CsvReportProcessor for a report with one row
 * per address. Each instance builds its own column list: address and message count always, plus
 * the SMS parts count only when the address type is 0. Both methods walk that same list, so each
 * cell lines up with its title.
 */
package com.melrinia.ibank.export.machine.notification_statistic;

import com.melrinia.ibank.export.MachineExportUtils;
import com.melrinia.ibank.export.machine.CsvReportProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Формирует строки CSV-отчёта по адресам доставки
 */
public class SmsClientCsvReportProcessor implements CsvReportProcessor {
    private static final int SMS_CHANNEL_CODE = 0;

    /**
     * The list is an instance field, so the column the constructor adds affects only this
     * processor.
     */
    private List<ExportReportFields> exportReportFields = new ArrayList<ExportReportFields>() {{
        add(ExportReportFields.ADDRESS);
        add(ExportReportFields.MESSAGES);
    }};

    public SmsClientCsvReportProcessor(int addressType) {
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
     * Row maps are keyed by constant names; with address type 0, {ADDRESS=x, MESSAGES=3, PARTS=5}
     * gives cells x, 3, 5, and a missing key yields null before trimToEmpty.
     */
    public List<String> getContentElements(Map<String, String> contentMap) {
        List<String> contentList = new ArrayList<String>();
        for (ExportReportFields reportField : exportReportFields) 
            contentList.add(MachineExportUtils.trimToEmpty(contentMap.get(reportField.name())));

        return contentList;
    }

    enum ExportReportFields {
        ADDRESS("Телефон/e-mail"),
        MESSAGES("Количество сообщений"),
        PARTS("Количество SMS");

        private final String title;

        ExportReportFields(String title) { this.title = title; }
    }

}
