/*
 * Supplies CSV header titles and row cells through CsvReportProcessor for a report with one row
 * per sent message. Each instance has four fixed columns (address, send time, event type and text)
 * and adds an SMS parts column only when the address type is 0. The event-type cell goes through
 * the resolver passed to the constructor, while every other cell is read from the row map by
 * constant name and trimmed.
 */
package com.melrinia.ibank.export.machine.notification_statistic;

import com.melrinia.ibank.export.MachineExportUtils;
import com.melrinia.ibank.export.machine.CsvReportProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Формирует строки детального CSV-отчёта по отправленным сообщениям
 */
public class SmsDetailedCsvReportProcessor implements CsvReportProcessor {
    private INotificationTypeDescResolver notificationTypeDescResolver;    // Используется для преобразования кода типа события в его описание

    private static final int SMS_CHANNEL_CODE = 0;

    /**
     * The list is an instance field, so the PARTS column added by one constructor call does not
     * appear in other instances.
     */
    private List<ReportFields> reportFields = new ArrayList<ReportFields>() {{
        add(ReportFields.ADDRESS);
        add(ReportFields.SEND_TIME);
        add(ReportFields.MESSAGE_TYPE);
        add(ReportFields.BODY);
    }};

    /**
     * The resolver is needed by every getContentElements call, because every row has a
     * MESSAGE_TYPE cell.
     */
    public SmsDetailedCsvReportProcessor(INotificationTypeDescResolver descriptionResolver, int addressType) {
        notificationTypeDescResolver = descriptionResolver;

        // Поле с количеством SMS выдаётся только для SMS-канала
        if (addressType == SMS_CHANNEL_CODE)
            reportFields.add(ReportFields.PARTS);

    }

    public List<String> getHeaderElements() {
        List<String> headerList = new ArrayList<String>();
        for (ReportFields reportField : reportFields) 
            headerList.add(reportField.title);

        return headerList;
    }

    public List<String> getContentElements(Map<String, String> contentMap) {
        List<String> contentList = new ArrayList<String>();
        for (ReportFields reportField : reportFields) {
            String key = reportField.name();
            // The event-type cell is whatever the resolver returns for the raw map value, which
            // may be null, and it skips trimToEmpty; every other column is trimmed through
            // getStringValue.
            contentList.add((reportField != ReportFields.MESSAGE_TYPE) ? getStringValue(contentMap, key) :
                notificationTypeDescResolver.getNotificationTypeDescription(contentMap.get(key)));

        }
            
        return contentList;
    }

    private String getStringValue(Map<String, String> contentMap, String key) {
        return MachineExportUtils.trimToEmpty(contentMap.get(key));
    }


    enum ReportFields {
        ADDRESS("Телефон/e-mail"),
        SEND_TIME("Дата отправки"),
        MESSAGE_TYPE("Тип события"),
        BODY("Текст"),
        PARTS("Количество SMS"); 

        private final String title;

        ReportFields(String title) {
            this.title = title;
        }
    }
}
