package com.melrinia.sinker.services.impl.contract.model;

import java.util.Date;
import java.util.List;

/**
 * Filter of the contract list: number, conclusion date, counteragent, states and the period in
 * which the contracts are in force.
 */
public class ContractListRequest {

    private String contractNumber;
    private Date contractDate;
    private String contragentName;
    private String contragentInn;
    private String contragentKpp;
    private List<Integer> contractStates;
    private Date beginDate;
    private Date endDate;

    public String getContractNumber() {
        return contractNumber;
    }

    public Date getContractDate() {
        return contractDate;
    }

    public String getContragentName() {
        return contragentName;
    }

    public String getContragentInn() {
        return contragentInn;
    }

    public String getContragentKpp() {
        return contragentKpp;
    }

    public List<Integer> getContractStates() {
        return contractStates;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
