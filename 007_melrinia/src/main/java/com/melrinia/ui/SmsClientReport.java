/*
 * Builds the SMS client report. prepareData reads the begin date, end date, channel type id and
 * optional sort order from the request map, checks them and stores them in fields. getParameters
 * and getQueryProperties then turn those fields into report parameters and loader query
 * properties, so they rely on prepareData having run first.
 */
package com.melrinia.ui;

import com.melrinia.sinker.SmsReportLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class SmsClientReport extends AbstractJasperReport {

    private static final String BEGIN_DATE_KEY = "beginDate";
    private static final String END_DATE_KEY = "endDate";
    private static final String CHANNEL_TYPE_ID_KEY = "channelTypeId";
    private static final String ORDER_BY_KEY = "orderBy";

    private Date beginDate;
    private Date endDate;
    private ChannelType channelType;
    private String orderBy;

    /**
     * The same formatter parses the input dates and formats them back for BDate and EDate, so the
     * query gets them in that formatter's pattern.
     */
    private SimpleDateFormat dateFormat = DateUtils.getDateFormat();

    public SmsClientReport(){
        super(new SmsReportLoader(), "sms_client_report");
    }

    @Override
    protected void prepareData(Map reportData) {
        String beginDateStr = (String) reportData.get(BEGIN_DATE_KEY);
        if(beginDateStr == null){
            throw new RuntimeException("Отсутствует начальная дата периода отправки уведомлений");
        }

        String endDateStr = (String) reportData.get(END_DATE_KEY);
        if(endDateStr == null){
            throw new RuntimeException("Отсутствует конечная дата периода отправки уведомлений");
        }

        String channelTypeIdStr = (String) reportData.get(CHANNEL_TYPE_ID_KEY);
        if(channelTypeIdStr == null){
            throw new RuntimeException("Отсутствует идентификатор типа канала");
        }
        // A non-numeric id throws NumberFormatException here, before either date is parsed, so a
        // bad id is reported ahead of a bad date.
        channelType = ChannelType.fromCode(Integer.parseInt(channelTypeIdStr));

        // The sort order is optional and may be null.
        orderBy = (String) reportData.get(ORDER_BY_KEY);

        try {
            beginDate = dateFormat.parse(beginDateStr);
        }catch (ParseException e){
            throw new RuntimeException("Неверный формат начальной даты периода отправки уведомлений");
        }

        try{
            endDate = dateFormat.parse(endDateStr);
        }
        catch (ParseException e){
            throw new RuntimeException("Неверный формат конечной даты периода отправки уведомлений");
        }

        // Equal dates pass; only an end date strictly before the begin date is rejected.
        if(endDate.before(beginDate)){
            throw new RuntimeException("Дата начала интервала для получения отчета должна быть не позже даты окончания");
        }
    }

    @Override
    protected Map getParameters() {
        Map resParams = new HashMap();
        resParams.put("BEGIN_DATE", beginDate);
        resParams.put("END_DATE", endDate);
        // The channel's label and its name go into separate report parameters.
        resParams.put("CHANNEL_TYPE", channelType.getLabel());
        resParams.put("CHANNEL_TYPE_STR_CONST", channelType.getName());
        return resParams;
    }

    @Override
    protected Properties getQueryProperties() {
        Properties props = new Properties();
        // The report type is sent as the lower-cased enum constant name.
        props.put("TYPE", SmsReportType.SMS_CLIENT_REPORT.name().toLowerCase());
        props.put("ADDRESS_TYPE", String.valueOf(channelType.getCode()));
        props.put("BDate", dateFormat.format(beginDate));
        props.put("EDate", dateFormat.format(endDate));
        // SORTING_ORDER is put only when orderBy is non-empty; otherwise the key is absent.
        if (StringUtils.isNotEmpty(orderBy)) {
            props.put("SORTING_ORDER", orderBy);
        }
        return props;
    }
}
