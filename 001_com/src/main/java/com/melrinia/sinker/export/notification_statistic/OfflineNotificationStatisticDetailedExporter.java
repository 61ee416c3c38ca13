/*
 * Turns an offline request for the detailed SMS notification statistics report into inputs for the
 * shared report base class. parseRequest validates and stores the period and channel type, plus an
 * optional notification type code and sort order. getAdditionalFields builds template fields,
 * including a lookup from every NotificationTypes code to its description. getProperties builds
 * the query properties. Both later methods depend on state set by parseRequest, so it has to be
 * called first.
 */
package com.melrinia.sinker.export.notification_statistic;

import com.melrinia.ibank.export.machine.notification_statistic.NotificationStatisticReportType;
import com.melrinia.pc_banking.engine.SmsReportLoader;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.print.report.AbstractOfflineReportPrintDataProvider;
import com.melrinia.sinker.util.DateUtils;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class OfflineNotificationStatisticDetailedExporter extends AbstractOfflineReportPrintDataProvider{
    private static final String BEGIN_DATE = "beginDate";
    private static final String END_DATE = "endDate";
    private static final String CHANNEL_TYPE_ID = "channelTypeId";
    /**
     * Optional key, like ORDER_BY; the other three are required.
     */
    private static final String NOTIFICATION_TYPE_CODE = "notificationTypeCode";
    private static final String ORDER_BY = "orderBy";

    private ChannelType channelType;
    private Date beginDate;
    private Date endDate;
    private String notificationTypeCode;
    private String columnSortState;

    private SimpleDateFormat sdf = DateUtils.getSDF();

    /**
     * Same first argument and loader as the client exporter; only the second string differs, and
     * it equals the lowercased TYPE set in getProperties.
     */
    public OfflineNotificationStatisticDetailedExporter(IJeevesDao dao, IJeevesDao auxDao) {
        super(	"GET_SMS_REPORT",
                "sms_detailed_report",
                new SmsReportLoader(),
                dao,auxDao);
    }

    @Override
    public void parseRequest(Map<String, String> requestParams) throws RuntimeException {
        String beginDateStr = requestParams.get(BEGIN_DATE);
        if (beginDateStr == null) {
            throw new RuntimeException("Отсутствует начальная дата периода отправки уведомлений");
        }
        String endDateStr = requestParams.get(END_DATE);
        if (endDateStr == null) {
            throw new RuntimeException("Отсутствует конечная дата периода отправки уведомлений");
        }
        // An empty channel id passes this null check but then fails in Integer.parseInt with
        // NumberFormatException.
        String notifyChannelIdStr = requestParams.get(CHANNEL_TYPE_ID);
        if (notifyChannelIdStr == null) {
            throw new RuntimeException("Отсутствует идентификатор типа канала");
        }

        this.channelType = ChannelType.getValueOf(Integer.parseInt(notifyChannelIdStr));
        // May be null or empty; both cases leave the code out of the fields and properties later.
        this.notificationTypeCode = requestParams.get(NOTIFICATION_TYPE_CODE);
        this.columnSortState = requestParams.get(ORDER_BY);

        try {
            this.beginDate = sdf.parse(beginDateStr);
        } catch (ParseException e) {
            throw new RuntimeException("Неверный формат начальной даты периода отправки уведомлений");
        }

        try {
            this.endDate = sdf.parse(endDateStr);
        } catch (ParseException e) {
            throw new RuntimeException("Неверный формат конечной даты периода отправки уведомлений");
        }

        // Strict comparison, so equal begin and end dates are allowed; only an end before the
        // begin is rejected.
        if (this.endDate.before(this.beginDate)) {
            throw new RuntimeException("Дата начала интервала для получения отчета должна быть не позже даты окончания");
        }
    }

    @Override
    public Map<String, Object> getAdditionalFields(ListResponse<Content> accumulator) {
        Map<String, Object> fields = new HashMap<String, Object>();

        fields.put("BEGIN_DATE", beginDate);
        fields.put("END_DATE", endDate);
        fields.put("CHANNEL_TYPE", channelType.getDescription());
        fields.put("CHANNEL_TYPE_STR_CONST", channelType.getValue());

        // Rebuilt from all NotificationTypes constants on each call; if two constants shared a
        // code, the later one in values() order would win.
        Map<Object, Object> code2descriptionMap = new HashMap<Object, Object>();
        for (NotificationTypes notificationType : NotificationTypes.values()) {
            code2descriptionMap.put(notificationType.getCode(), notificationType.getDescription());
        }

        // The template receives the code as an Integer, so "3" becomes 3, and a non-numeric code
        // throws NumberFormatException here even though getProperties would pass it on as raw
        // text.
        if (StringUtils.isNotEmpty(this.notificationTypeCode)) {
            fields.put("NOTIFICATION_TYPE_CODE", Integer.valueOf(this.notificationTypeCode));
        }
        fields.put("NOTIFICATION_CODE2DESCR", code2descriptionMap);
        // This exporter always reports a non-operator context to the template.
        fields.put("IS_OPERATOR", false);

        return fields;
    }

    @Override
    public Properties getProperties() {
        Properties properties = new Properties();

        // The lowercased name, sms_detailed_report, matches the constructor's second argument.
        properties.put("TYPE", NotificationStatisticReportType.SMS_DETAILED_REPORT.name().toLowerCase());
        properties.put("ADDRESS_TYPE", String.valueOf(this.channelType.getCode()));
        properties.put("BDate", this.sdf.format(this.beginDate));
        properties.put("EDate", this.sdf.format(this.endDate));
        // The code goes to the query unchanged as a string, and only when it is non-empty.
        if (StringUtils.isNotEmpty(this.notificationTypeCode)) {
            properties.put("MESSAGE_TYPE", this.notificationTypeCode);
        }
        // Omitted for null or "", so no default order is sent.
        if (StringUtils.isNotEmpty(this.columnSortState)) {
            properties.put("SORTING_ORDER", this.columnSortState);
        }
        return properties;
    }
}
