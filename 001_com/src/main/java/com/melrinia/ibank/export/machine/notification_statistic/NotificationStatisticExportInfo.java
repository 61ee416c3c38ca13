/*
 * Holds the parameters of a notification statistics export: report type, organization, date range,
 * address type, message type, sort order and client type. It is a plain bean that validates
 * nothing and keeps no link between its fields.
 */
package com.melrinia.ibank.export.machine.notification_statistic;

import java.util.Date;

public class NotificationStatisticExportInfo {
    private NotificationStatisticReportType reportType;
    /**
     * Primitive fields default to 0 when never set, so an unset organization or address type
     * cannot be told apart from an explicit 0.
     */
    private long organizationId;
    /**
     * Nothing checks that beginDate comes before endDate, or that either date is set.
     */
    private Date beginDate;
    private Date endDate;
    /**
     * The SMS report processors take an address type as an int and treat 0 as the SMS channel,
     * adding an SMS parts column only for that value.
     */
    private int addressType;

    /**
     * Boxed, so null can mark the message type as not set, unlike the primitive fields.
     */
    private Integer messageType;
    private String orderBy;

    private int clientType;

    public long getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(long organizationId) {
        this.organizationId = organizationId;
    }

    public int getAddressType() {
        return addressType;
    }

    public void setAddressType(int addressType) {
        this.addressType = addressType;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Integer getMessageType() {
        return messageType;
    }

    public void setMessageType(Integer messageType) {
        this.messageType = messageType;
    }

    public NotificationStatisticReportType getReportType() {
        return reportType;
    }

    public void setReportType(NotificationStatisticReportType reportType) {
        this.reportType = reportType;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public int getClientType() {
        return clientType;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }
}
