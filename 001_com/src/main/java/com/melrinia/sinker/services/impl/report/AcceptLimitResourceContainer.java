/*
 * Groups three amount maps keyed by limit type (limits, facts and balance) with the date of an
 * accept-limit report. The constructor stores the references as given and the getters return them
 * unchanged. Whoever built the container therefore shares the same map and Date objects with every
 * caller. The fields have no setters, so their contents change only through those shared objects.
 */
package com.melrinia.sinker.services.impl.report;

import com.melrinia.sinker.accept_criterion.AcceptLimitType;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

public class AcceptLimitResourceContainer {

    private Map<AcceptLimitType, BigDecimal> limits;
    private Map<AcceptLimitType, BigDecimal> facts;
    private Map<AcceptLimitType, BigDecimal> balance;
    private Date reportDate;

    /**
     * Nothing is checked here: any argument may be null, and the three maps need not hold the same
     * limit types.
     */
    public AcceptLimitResourceContainer(
            final Map<AcceptLimitType, BigDecimal> limits,
            final Map<AcceptLimitType, BigDecimal> facts,
            final Map<AcceptLimitType, BigDecimal> balance,
            final Date reportDate) {
        this.limits = limits;
        this.facts = facts;
        this.balance = balance;
        this.reportDate = reportDate;
    }

    public Map<AcceptLimitType, BigDecimal> getLimits() {
        return this.limits;
    }

    public Map<AcceptLimitType, BigDecimal> getFacts() {
        return facts;
    }

    public Map<AcceptLimitType, BigDecimal> getBalance() {
        return balance;
    }

    public Date getReportDate() {
        return reportDate;
    }
}
