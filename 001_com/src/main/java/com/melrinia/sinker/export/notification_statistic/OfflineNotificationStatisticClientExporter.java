/*
 * Turns an offline request for the client-level SMS notification statistics report into inputs for
 * the shared report base class. parseRequest validates and stores the period, channel type and
 * optional sort order. getAdditionalFields then exposes these as template fields, and
 * getProperties as report query properties. Both later methods read state that parseRequest sets,
 * so it has to run first on each instance.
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

public class OfflineNotificationStatisticClientExporter extends
        AbstractOfflineReportPrintDataProvider {

    /**
     * Keys looked up in the request map; only ORDER_BY may be absent.
     */
    private static final String BEGIN_DATE = "beginDate";
    private static final String END_DATE = "endDate";
    private static final String CHANNEL_TYPE_ID = "channelTypeId";
    private static final String ORDER_BY = "orderBy";

    private Date beginDate;
    private Date endDate;
    private ChannelType channelType;
    private String columnSortState;

    /**
     * The same formatter parses the request dates and formats them back in getProperties, so BDate
     * and EDate keep the request's pattern.
     */
    private SimpleDateFormat sdf = DateUtils.getSDF();

    public OfflineNotificationStatisticClientExporter(IJeevesDao dao, IJeevesDao auxDao) {
        super(    "GET_SMS_REPORT",
                "sms_client_report",
                new SmsReportLoader(),
                dao,auxDao);
    }

    @Override
    public void parseRequest(Map<String, String> requestParams) {
        String beginDateStr = requestParams.get(BEGIN_DATE);
        // Each required key is null-checked before parsing so a missing one fails with its own
        // message; an empty string passes here and fails later in parsing.
        if (beginDateStr == null) {
            throw new RuntimeException("Отсутствует начальная дата периода отправки уведомлений");
        }
        String endDateStr = requestParams.get(END_DATE);
        if (endDateStr == null) {
            throw new RuntimeException("Отсутствует конечная дата периода отправки уведомлений");
        }
        String channelTypeStr = requestParams.get(CHANNEL_TYPE_ID);
        if (channelTypeStr == null) {
            throw new RuntimeException("Отсутствует идентификатор типа канала");
        }

        // A non-numeric id makes Integer.parseInt throw NumberFormatException, which is not turned
        // into one of these messages.
        this.channelType = ChannelType.getValueOf(Integer.parseInt(channelTypeStr));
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

        // before is strict, so a period whose begin equals its end is accepted.
        if (this.endDate.before(this.beginDate)) {
            throw new RuntimeException("Дата начала интервала для получения отчета должна быть не позже даты окончания");
        }
    }

    @Override
    public Map<String, Object> getAdditionalFields(ListResponse<Content> accumulator) {
        Map<String, Object> fields = new HashMap<String, Object>();

        fields.put("BEGIN_DATE", beginDate);
        fields.put("END_DATE", endDate);
        // The channel contributes its description and value here, while getProperties uses its
        // code.
        fields.put("CHANNEL_TYPE", channelType.getDescription());
        fields.put("CHANNEL_TYPE_STR_CONST", channelType.getValue());

        return fields;
    }

    @Override
    public Properties getProperties() {
        Properties properties = new Properties();

        // The lowercased enum name, sms_client_report, matches the second argument given to the
        // base constructor.
        properties.put("TYPE", NotificationStatisticReportType.SMS_CLIENT_REPORT.name().toLowerCase());
        properties.put("ADDRESS_TYPE", String.valueOf(this.channelType.getCode()));
        properties.put("BDate", this.sdf.format(this.beginDate));
        properties.put("EDate", this.sdf.format(this.endDate));
        // isNotEmpty is false for both null and "", so SORTING_ORDER is omitted when no order was
        // requested.
        if (StringUtils.isNotEmpty(this.columnSortState)) {
            properties.put("SORTING_ORDER", this.columnSortState);
        }
        return properties;
    }
}
