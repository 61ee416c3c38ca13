package com.melrinia.sinker.services.impl.report.model;

import java.util.List;

/**
 * Couples a balance turnover header with the detail rows built for the same records; both
 * references are stored as given and returned by the getters.
 */
public class OverturnBalanceReportResponse {
    private final OverturnBalanceHeader header;
    private final List<OverturnBalanceDetail> topics;

    public OverturnBalanceReportResponse(OverturnBalanceHeader header, List<OverturnBalanceDetail> topics) {
        this.header = header;
        this.topics = topics;
    }

    public OverturnBalanceHeader getHeader() {
        return header;
    }

    public List<OverturnBalanceDetail> getTopics() {
        return topics;
    }
}
