/*
 * Binds the query parameters of a notifications report request onto fields by name through
 * QueryParam. Report type and channel type carry NotNull with a user-facing message marking them
 * mandatory. The date range and message type are optional.
 */
package com.melrinia.sinker.services.impl.report.model;

import com.melrinia.sinker.export.notification_statistic.ChannelType;
import com.melrinia.sinker.services.rest.QueryParam;
import com.melrinia.sinker.services.rest.validation.NotNull;

public class NotificationsReportRequest {

    @QueryParam("reportType")
    @NotNull(message = "Поле \"тип запрашиваемого отчета\" обязательно для заполнения")
    private String reportType;

    @QueryParam("channelType")
    @NotNull(message = "Поле \"Тип канала\" обязательно для заполнения")
    private ChannelType channelType;

    /**
     * The dates stay raw strings, and no format is checked here.
     */
    @QueryParam("beginDate")
    private String beginDate;

    @QueryParam("endDate")
    private String endDate;

    @QueryParam("messageType")
    private String messageType;

    public String getReportType() {
        return reportType;
    }

    public ChannelType getChannelType() {
        return channelType;
    }

    public String getBeginDate() {
        return beginDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getMessageType() {
        return messageType;
    }
}
