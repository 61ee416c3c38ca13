package com.melrinia.ui;

import com.melrinia.sinker.SmsReportLoader;
import com.melrinia.sinker.export.notification_statistic.NotificationTypes;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Jasper report over the sms_detailed_report template, one row per sent message; prepareData must
 * run before getParameters or getQueryProperties, which read the fields it sets.
 */
public class SmsDetailedReport extends AbstractJasperReport {

    private static final String BEGIN_DATE_KEY = "beginDate";
    private static final String END_DATE_KEY = "endDate";
    private static final String CHANNEL_TYPE_ID_KEY = "channelTypeId";
    private static final String NOTIFICATION_TYPE_CODE_KEY = "notificationTypeCode";
    private static final String ORDER_BY_KEY = "orderBy";

    private Date beginDate;
    private Date endDate;
    private ChannelType channelType;
    private String notificationTypeCode;
    private String orderBy;

    private SimpleDateFormat dateFormat = DateUtils.getDateFormat();

    public SmsDetailedReport() {
        super(new SmsReportLoader(), "sms_detailed_report");
    }

    @Override
    protected void prepareData(Map reportData) {
        String beginDateStr = (String) reportData.get(BEGIN_DATE_KEY);
        if (beginDateStr == null) {
            throw new RuntimeException("Отсутствует начальная дата периода отправки уведомлений");
        }

        String endDateStr = (String) reportData.get(END_DATE_KEY);
        if (endDateStr == null) {
            throw new RuntimeException("Отсутствует конечная дата периода отправки уведомлений");
        }

        String channelTypeIdStr = (String) reportData.get(CHANNEL_TYPE_ID_KEY);
        if (channelTypeIdStr == null) {
            throw new RuntimeException("Отсутствует идентификатор типа канала");
        }
        channelType = ChannelType.fromCode(Integer.parseInt(channelTypeIdStr));

        // The notification type is optional; null or empty selects messages of every type.
        notificationTypeCode = (String) reportData.get(NOTIFICATION_TYPE_CODE_KEY);
        orderBy = (String) reportData.get(ORDER_BY_KEY);

        try {
            beginDate = dateFormat.parse(beginDateStr);
        } catch (ParseException e) {
            throw new RuntimeException("Неверный формат начальной даты периода отправки уведомлений");
        }

        try {
            endDate = dateFormat.parse(endDateStr);
        } catch (ParseException e) {
            throw new RuntimeException("Неверный формат конечной даты периода отправки уведомлений");
        }

        if (endDate.before(beginDate)) {
            throw new RuntimeException("Дата начала интервала для получения отчета должна быть не позже даты окончания");
        }
    }

    @Override
    protected Map getParameters() {
        Map resParams = new HashMap();
        resParams.put("BEGIN_DATE", beginDate);
        resParams.put("END_DATE", endDate);
        resParams.put("CHANNEL_TYPE", channelType.getLabel());
        resParams.put("CHANNEL_TYPE_STR_CONST", channelType.getName());
        // Every type's description, so the report can name any code it meets.
        Map code2descr = new HashMap();
        NotificationTypes[] types = NotificationTypes.values();
        for (int i = 0; i < types.length; i++) {
            code2descr.put(types[i].getCode(), types[i].getDescription());
        }
        if (StringUtils.isNotEmpty(notificationTypeCode)) {
            resParams.put("NOTIFICATION_TYPE_CODE", Integer.valueOf(notificationTypeCode));
        }
        resParams.put("NOTIFICATION_CODE2DESCR", code2descr);
        resParams.put("IS_OPERATOR", Boolean.FALSE);
        return resParams;
    }

    @Override
    protected Properties getQueryProperties() {
        Properties props = new Properties();
        props.put("TYPE", SmsReportType.SMS_DETAILED_REPORT.name().toLowerCase());
        props.put("ADDRESS_TYPE", String.valueOf(channelType.getCode()));
        props.put("BDate", dateFormat.format(beginDate));
        props.put("EDate", dateFormat.format(endDate));
        if (StringUtils.isNotEmpty(notificationTypeCode)) {
            props.put("MESSAGE_TYPE", notificationTypeCode);
        }
        if (StringUtils.isNotEmpty(orderBy)) {
            props.put("SORTING_ORDER", orderBy);
        }
        return props;
    }
}
