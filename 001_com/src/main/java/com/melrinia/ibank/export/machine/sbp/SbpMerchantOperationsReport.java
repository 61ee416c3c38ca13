/*
 * Pairs a report's header map with an iterator over its row maps and returns both unchanged.
 * Because rows come as an Iterator, whoever reads getTopics consumes them, and a second pass sees
 * nothing.
 */
package com.melrinia.ibank.export.machine.sbp;

import java.util.Iterator;
import java.util.Map;

public class SbpMerchantOperationsReport {
    private final Map<String, String> header;
    private final Iterator<Map<String, String>> topics;


    public SbpMerchantOperationsReport(Map<String, String> header,
                                       Iterator<Map<String, String>> topics) {
        this.header = header;
        this.topics = topics;
    }

    public Map<String, String> getHeader() {
        return header;
    }

    public Iterator<Map<String, String>> getTopics() {
        return topics;
    }
}
