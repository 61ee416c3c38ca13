package com.melrinia.sinker.services.impl.report.model;

/**
 * Parameters of the contract execution report: the contract's id.
 */
public class ContractReportRequest {

    private Long contractId;

    public Long getContractId() {
        return contractId;
    }
}
