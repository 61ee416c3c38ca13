/*
 * Pairs a header Content with a list of detail Content rows for a cash-flow report. The list
 * reference is kept and returned as given.
 */
package com.melrinia.sinker.services.impl.report;

import com.melrinia.sinker.web.protocol.Content;

import java.util.List;

public class CashFlowResourceContainer {

    private final Content header;

    private final List<Content> details;

    public CashFlowResourceContainer(final Content header, final List<Content> details) {
        this.header = header;
        this.details = details;
    }

    public Content getHeader() {
        return header;
    }

    public List<Content> getDetails() {
        return details;
    }
}
