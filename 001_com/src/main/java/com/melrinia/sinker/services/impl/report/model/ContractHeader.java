/*
 * Holds four contract totals, read by key from a string map when the object is built, and exposes
 * them read-only as the map's own strings.
 */
package com.melrinia.sinker.services.impl.report.model;

import java.util.Map;

public class ContractHeader {
    private final String processingAmount;
    private final String executedAmount;
    private final String startedSum;
    private final String remainderSum;

    /**
     * Map.get gives null for an absent key, so a missing total leaves its field null rather than
     * failing.
     */
    public ContractHeader(Map<String, String> parameters) {
        processingAmount = parameters.get("PROCESSING_AMOUNT");
        executedAmount = parameters.get("EXECUTED_AMOUNT");
        startedSum = parameters.get("STARTED_SUM");
        remainderSum = parameters.get("REMAINDER_SUM");
    }

    public String getProcessingAmount() {
        return processingAmount;
    }

    public String getExecutedAmount() {
        return executedAmount;
    }

    public String getStartedSum() {
        return startedSum;
    }

    public String getRemainderSum() {
        return remainderSum;
    }
}
