/*
 * Writes a notification statistics report as CSV to a given stream. It picks a CSV row processor
 * for the report type, turns the export info back into string properties, and runs an in-process
 * GET_SMS_REPORT request through SmsReportLoader. The resulting rows go to CsvExporter, using the
 * separator from the client's export settings. A nested resolver turns message type codes into
 * descriptions for the detailed report.
 */
package com.melrinia.sinker.export.notification_statistic;

import com.melrinia.ibank.export.machine.CsvExporter;
import com.melrinia.ibank.export.machine.CsvReportProcessor;
import com.melrinia.ibank.export.machine.notification_statistic.INotificationTypeDescResolver;
import com.melrinia.ibank.export.machine.notification_statistic.NotificationStatisticExportInfo;
import com.melrinia.ibank.export.machine.notification_statistic.SmsClientCsvReportProcessor;
import com.melrinia.ibank.export.machine.notification_statistic.SmsDetailedCsvReportProcessor;
import com.melrinia.sinker.SinkerException;
import com.melrinia.pc_banking.engine.SmsReportLoader;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.ExportHelper;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Properties;

/**
 * Класс, выполняющий непосредственно экспорт статистики уведомлений.
 */
public class NotificationStatisticExportEngine {

    /**
     * Holds only static methods, so it is not meant to be instantiated.
     */
    private NotificationStatisticExportEngine(){
    }

    public static void export(IJeevesDao clientDao, NotificationStatisticExportInfo exportInfo,
                              OutputStream os) throws SinkerException
    {
        int addressType = exportInfo.getAddressType();
        CsvReportProcessor reportProcessor;
        // The detailed processor also gets a resolver, so it can turn message type codes into
        // text. The client summary processor needs only the channel code.
        switch(exportInfo.getReportType()) {
            case SMS_DETAILED_REPORT:
                reportProcessor = new SmsDetailedCsvReportProcessor(new NotificationTypeDescResolver(), addressType);
                break;
            case SMS_CLIENT_REPORT:
                reportProcessor = new SmsClientCsvReportProcessor(addressType);
                break;
            default:
                throw new RuntimeException("Неизвестный тип отчета по статистике уведомлений: "
                        + exportInfo.getReportType());
        }

        ListResponse listResponse = null;
        try {
            // A loader SinkerException is rethrown as an unchecked RuntimeException here, not as
            // the SinkerException the method declares.
            listResponse = getNotificationStatisticReport(clientDao, exportInfo);
        } catch (SinkerException e) {
            throw new RuntimeException(e);
        }
        Iterator itemsIter = listResponse.getContent().iterator();

        // The column separator comes from the client's stored export settings, not from the
        // request.
        CsvExporter csvExporter = new CsvExporter(
                new ExportHelper(clientDao).getExportSettings().getSeparatorType(), os, reportProcessor);
        csvExporter.export(itemsIter);
    }

    private static ListResponse getNotificationStatisticReport(IJeevesDao clientDao,
                                                               NotificationStatisticExportInfo exportInfo)
            throws SinkerException
    {
        Properties p = new Properties();
        // Lower-cased enum name, for example SMS_DETAILED_REPORT becomes "sms_detailed_report",
        // the form in which the TYPE request field arrives.
        p.put("TYPE",  exportInfo.getReportType().name().toLowerCase());

        SimpleDateFormat sdf = DateUtils.getSDF();
        // The dates are formatted back with the same DateUtils.getSDF pattern used to parse them.
        p.put("BDate",  sdf.format(exportInfo.getBeginDate()));
        p.put("EDate",  sdf.format(exportInfo.getEndDate()));
        p.put("ADDRESS_TYPE", String.valueOf(exportInfo.getAddressType()));
        p.put("SORTING_ORDER", exportInfo.getOrderBy());
        Integer messageType = exportInfo.getMessageType();
        if(messageType != null) p.put("MESSAGE_TYPE", String.valueOf(messageType));
        // The DAO is passed among the properties under "$client_dao", the same key that request
        // handlers read their client DAO from.
        p.put("$client_dao", clientDao);

        Request req = new Request(null, "GET_SMS_REPORT", p, null);
        SmsReportLoader rl = new SmsReportLoader();

        Response response;
        try {
            response = rl.invoke(req);
        } catch (SinkerException e) {
            // SinkerException passes through as it is; any other exception is wrapped with code 4
            // and its message.
            throw e;
        } catch (Exception e) {
            throw new SinkerException(4, e.getMessage(), e);
        }

        // The report data is cast to ListResponse, whose content the caller iterates as CSV rows.
        return (ListResponse) response.getData();
    }

    /**
     * Компонент, по коду типа сообщения возвращающий его строковое описание.
     */
    static class NotificationTypeDescResolver implements INotificationTypeDescResolver {

        private NotificationTypeDescResolver() {
        }

        @Override
        public String getNotificationTypeDescription(String code) {
            // The code string is parsed as an Integer, so a non-numeric code throws
            // NumberFormatException before NotificationTypes.valueOf is called.
            return NotificationTypes.valueOf(Integer.valueOf(code)).getDescription();
        }
    }
}
