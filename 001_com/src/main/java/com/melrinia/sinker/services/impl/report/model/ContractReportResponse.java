/*
 * Pairs one contract header with its payment rows; the list reference is kept as passed, not
 * copied.
 */
package com.melrinia.sinker.services.impl.report.model;

import java.util.List;

public class ContractReportResponse {
    private final ContractHeader header;
    private final List<PaymentDetail> payments;

    public ContractReportResponse(ContractHeader header, List<PaymentDetail> payments) {
        this.header = header;
        this.payments = payments;
    }

    public ContractHeader getHeader() {
        return header;
    }

    public List<PaymentDetail> getPayments() {
        return payments;
    }
}
