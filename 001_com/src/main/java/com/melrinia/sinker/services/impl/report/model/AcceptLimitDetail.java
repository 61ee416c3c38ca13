/*
 * One row of the acceptance limit report, holding the limit type and its sums, already formatted
 * as text by ReportServiceHelper.
 */
package com.melrinia.sinker.services.impl.report.model;

import com.melrinia.sinker.accept_criterion.AcceptLimitType;

/**
 * sumFact, sumRemains and sumBalance start as empty strings, so rows that never set them, such as
 * SINGLE_PAY rows, carry "" rather than null. sumLimit has no default and stays null until it is
 * set.
 */
public class AcceptLimitDetail {

    // Тип лимита
    private AcceptLimitType acceptLimitType;
    // Сумма лимита
    private String sumLimit;
    // Сумма лимита израсходованного
    private String sumFact = "";
    // Остаток лимита
    private String sumRemains = "";
    // Текущий баланс счета
    private String sumBalance = "";

    public AcceptLimitType getAcceptLimitType() {
        return acceptLimitType;
    }

    public void setAcceptLimitType(AcceptLimitType acceptLimitType) {
        this.acceptLimitType = acceptLimitType;
    }

    public String getSumLimit() {
        return sumLimit;
    }

    public void setSumLimit(String sumLimit) {
        this.sumLimit = sumLimit;
    }

    public String getSumFact() {
        return sumFact;
    }

    public void setSumFact(String sumFact) {
        this.sumFact = sumFact;
    }

    public String getSumRemains() {
        return sumRemains;
    }

    public void setSumRemains(String sumRemains) {
        this.sumRemains = sumRemains;
    }

    public String getSumBalance() {
        return sumBalance;
    }

    public void setSumBalance(String sumBalance) {
        this.sumBalance = sumBalance;
    }
}
