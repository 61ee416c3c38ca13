/*
 * Exports notification statistics as a single CSV entry inside a zip in a temporary file. invoke
 * copies request fields into a NotificationsExportRequest and calls doExport. doExport parses the
 * dates and codes, names the entry, has NotificationStatisticExportEngine write the CSV rows, and
 * registers the file under a new process id. If anything fails, the temporary file is deleted.
 */
package com.melrinia.sinker.export.notification_statistic;

import com.melrinia.ibank.export.machine.notification_statistic.NotificationStatisticExportInfo;
import com.melrinia.ibank.export.machine.notification_statistic.NotificationStatisticReportType;
import com.melrinia.ibank.print.ExporterType;
import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.pc_banking.engine.RequestHandler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.services.impl.export.model.MachineExportResponse;
import com.melrinia.sinker.services.impl.export.model.NotificationsExportRequest;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.Messages;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Экспорт отчета по статистике нотификаций в файл csv.
 */
public class MachineExportNotificationStatisticReport implements RequestHandler {

    @Override
    public Response invoke(Request request) throws SinkerException {

        RequestParam param = request.param;
        // The request data is a raw map of strings. ADDRESS_TYPE carries the channel code and
        // MESSAGE_TYPE the optional notification type code.
        Map params = (Map) request.data;

        IJeevesDao clientDao = (IJeevesDao) param.get("$client_dao");

        NotificationsExportRequest reportRequest = new NotificationsExportRequest();
        reportRequest.setReportType((String)params.get("TYPE"));
        reportRequest.setBeginDate((String)params.get("BEGIN_DATE"));
        reportRequest.setEndDate((String)params.get("END_DATE"));
        reportRequest.setOrderBy((String)params.get("ORDER_BY"));
        reportRequest.setChannelTypeId((String)params.get("ADDRESS_TYPE"));
        reportRequest.setNotificationTypeCode((String)params.get("MESSAGE_TYPE"));

        try {
            MachineExportResponse exportResponse = doExport(clientDao, reportRequest);
            // Unlike the letter export, the response data is just the file id string, not a
            // Content object.
            return new Response(request.uid, exportResponse.getFileId(), "object");
        }
        catch(Exception e){
            // Every failure, whether parsing, an unknown type or I/O, reaches the caller as
            // SinkerException code 4.
            throw new SinkerException(
                    4,
                    Messages.get("MachineExportNotificationStatisticReportError"), e);
        }
    }

    /**
     * Позволяет определить, является ли обработчик читающим.
     *
     * @return true, если обработчик читающий.
     */
    @Override
    public boolean isReadOnly() {
        return true;
    }

    /**
     * Public so it can be called with a ready NotificationsExportRequest. It rethrows the original
     * exception after deleting the temporary file, so callers see ParseException, IOException or
     * SinkerException, or an unchecked exception, unchanged.
     */
    public MachineExportResponse doExport(IJeevesDao clientDao, NotificationsExportRequest reportRequest)
            throws ParseException, IOException, SinkerException
    {

        File exportFile = null;
        try  {
            exportFile = ExportUtils.createTempExportFile();
            SimpleDateFormat sdf = DateUtils.getSDF();

            NotificationStatisticExportInfo notificationStatisticExportInfo =
                    new NotificationStatisticExportInfo();

            // The type is upper-cased so "sms_client_report" matches SMS_CLIENT_REPORT. A null
            // TYPE fails with NullPointerException, and an unknown one with
            // IllegalArgumentException.
            NotificationStatisticReportType notificationStatisticReportType =
                    NotificationStatisticReportType.valueOf(reportRequest.getReportType().toUpperCase());

            notificationStatisticExportInfo.setReportType(notificationStatisticReportType);
            // Both dates must parse with DateUtils.getSDF. The original strings, not the parsed
            // dates, go into the file name.
            notificationStatisticExportInfo.setBeginDate(sdf.parse(reportRequest.getBeginDate()));
            notificationStatisticExportInfo.setEndDate(sdf.parse(reportRequest.getEndDate()));
            // ADDRESS_TYPE is required. The same code is resolved again through ChannelType in
            // getFileName, so a code with no ChannelType fails there.
            notificationStatisticExportInfo.setAddressType(Integer.parseInt(reportRequest.getChannelTypeId()));
            notificationStatisticExportInfo.setOrderBy(reportRequest.getOrderBy());
            // An empty or null message type leaves it unset, so the report loader gets no
            // MESSAGE_TYPE filter.
            if(StringUtils.isNotEmpty(reportRequest.getNotificationTypeCode()))
                notificationStatisticExportInfo.setMessageType(Integer.valueOf(reportRequest.getNotificationTypeCode()));

            // The name is built before the zip is opened, so an unsupported report type fails
            // before any entry is written; the catch still deletes the empty temporary file.
            String fileName = getFileName(reportRequest, notificationStatisticReportType,
                    ExporterType.CSV.getFileExtension());

            MachineExportResponse response = new MachineExportResponse();

            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(exportFile))) {
                zos.putNextEntry(new ZipEntry(fileName));
                NotificationStatisticExportEngine.export(clientDao, notificationStatisticExportInfo, zos);
                zos.closeEntry();

                String fileId = String.valueOf(Handler.getNextProcessId());
                Handler.addExportFile(fileId, exportFile.getPath());
                response.setFileId(fileId);
            }

            return response;
        } catch (Exception e) {
            if (exportFile != null) exportFile.delete();
            throw e;
        }
    }

    /**
     * For channel code 1, SMS_CLIENT_REPORT and extension ext, the result is "Статистика по
     * уведомлениям. E-mail. Общий отчет с " + begin + " по " + end + "." + ext. The begin and end
     * values are the raw request strings.
     */
    private String getFileName(NotificationsExportRequest reportRequest,
                               NotificationStatisticReportType notificationStatisticReportType, String fileExt)
    {
        String startDate = reportRequest.getBeginDate();
        String endDate = reportRequest.getEndDate();
        String channelDescription =
                ChannelType.getValueOf(Integer.parseInt(reportRequest.getChannelTypeId())).getDescription();

        String textPattern;
        if(notificationStatisticReportType == NotificationStatisticReportType.SMS_CLIENT_REPORT) {
            textPattern = "Статистика по уведомлениям. {0}. Общий отчет с {1} по {2}.{3}";
        }
        else if(notificationStatisticReportType == NotificationStatisticReportType.SMS_DETAILED_REPORT){
            textPattern = "Статистика по уведомлениям. {0}. Детальный отчет с {1} по {2}.{3}";
        }
        else {
            // Only the two SMS report types have file name patterns.
            throw new RuntimeException("Неподдерживаемый тип отчета: "+ notificationStatisticReportType);
        }
        return MessageFormat.format(textPattern, channelDescription, startDate, endDate, fileExt);
    }
}
