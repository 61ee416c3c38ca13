/*
 * Wraps a notifications report header together with its detail rows; both references are stored as
 * passed, and the getter returns that same list.
 */
package com.melrinia.sinker.services.impl.report.model;

import java.util.List;

public class NotificationsReportResponse {
    private final NotificationsReportHeader header;
    private final List<NotificationsReportDetail> topics;

    public NotificationsReportResponse(NotificationsReportHeader header, List<NotificationsReportDetail> topics) {
        this.header = header;
        this.topics = topics;
    }

    public NotificationsReportHeader getHeader() {
        return header;
    }

    public List<NotificationsReportDetail> getTopics() {
        return topics;
    }
}
