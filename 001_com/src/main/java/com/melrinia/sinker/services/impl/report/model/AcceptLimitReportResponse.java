/*
 * Pairs the acceptance limit header with its rows. The topics list is stored and returned as the
 * same instance the caller supplied.
 */
package com.melrinia.sinker.services.impl.report.model;

import java.util.List;

public class AcceptLimitReportResponse {

    private final AcceptLimitHeader header;
    private final List<AcceptLimitDetail> topics;

    public AcceptLimitReportResponse(AcceptLimitHeader header, List<AcceptLimitDetail> topics) {
        this.header = header;
        this.topics = topics;
    }

    public AcceptLimitHeader getHeader() {
        return header;
    }

    public List<AcceptLimitDetail> getTopics() {
        return topics;
    }
}
