/*
 * Holds the notification statistics report parameters as plain strings, dates included. Parsing
 * and format checks are left to the exporter that receives the object. The annotations mark the
 * required fields.
 */
package com.melrinia.sinker.services.impl.export.model;

import com.melrinia.sinker.services.rest.validation.NotNull;

/**
 * Класс-контейнер параметров для экспорта отчета
 * */
public class NotificationsExportRequest {
    // Тип запрашиваемого отчета
    @NotNull(message = "Поле \"Тип запрашиваемого отчета\" обязательно для заполнения")
    private String reportType;
    // Код типа уведомлений
    private String notificationTypeCode;
    // Идентификатор типа канала
    @NotNull(message = "Поле \"Идентификатор типа канала\" обязательно для заполнения")
    private String channelTypeId;
    // Дата начала отчета
    @NotNull(message = "Поле \"Дата начала отчета\" обязательно для заполнения")
    private String beginDate;
    // Дата окончания отчета
    @NotNull(message = "Поле \"Дата конца отчета\" обязательно для заполнения")
    private String endDate;
    // Порядок ключей в отчете
    private String orderBy;
    // Идентификатор клиента
    private String clientId;


    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    /**
     * This field has no NotNull rule, so it can be null when the exporter reads it.
     */
    public String getNotificationTypeCode() {
        return notificationTypeCode;
    }

    public void setNotificationTypeCode(String notificationTypeCode) {
        this.notificationTypeCode = notificationTypeCode;
    }

    public String getChannelTypeId() {
        return channelTypeId;
    }

    public void setChannelTypeId(String channelTypeId) {
        this.channelTypeId = channelTypeId;
    }

    /**
     * The date comes back as raw text. Neither this class nor exportNotification checks that it
     * comes before the end date.
     */
    public String getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(String beginDate) {
        this.beginDate = beginDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    /**
     * This key order is optional and carries no validation, so it may be null.
     */
    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /**
     * The client id is optional and may be null, because the field carries no NotNull rule.
     */
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
}
