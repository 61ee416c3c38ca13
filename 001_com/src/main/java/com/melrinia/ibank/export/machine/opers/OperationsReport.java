/*
 * Pairs a header map with an iterator of per-operation maps, both stored as given; callers share
 * the one iterator, so its items can be consumed only once.
 */
package com.melrinia.ibank.export.machine.opers;

import java.util.Iterator;
import java.util.Map;

public class OperationsReport {

    private final Map<String, String> header;

    private final Iterator<Map<String, String>> topics;

    public OperationsReport(Map<String, String> header, Iterator<Map<String, String>> topics) {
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
