/*
 * Header shared by the cash flow and budget calendar reports, copied from the header Content of
 * the loader's resource container.
 */
package com.melrinia.sinker.services.impl.report.model;

import com.melrinia.sinker.web.protocol.Content;

public class CashFlowHeader {

    private final String budgetCodesRefName;
    private final String beginDate;
    private final String endDate;
    private final String inSaldo;
    private final String outSaldo;
    private final String budgetName;
    private final String budgetBeginDate;
    private final String budgetEndDate;

    /**
     * BDATE and EDATE fill the period dates, and IN_SALDO and OUT_SALDO fill the saldo fields. All
     * values stay strings with no parsing or defaults.
     */
    public CashFlowHeader(Content header) {
        this.budgetCodesRefName = header.get("BUDGET_CODES_REF_NAME");
        this.beginDate = header.get("BDATE");
        this.endDate = header.get("EDATE");
        this.inSaldo = header.get("IN_SALDO");
        this.outSaldo = header.get("OUT_SALDO");
        this.budgetName = header.get("BUDGET_NAME");
        this.budgetBeginDate = header.get("BUDGET_BEGIN_DATE");
        this.budgetEndDate = header.get("BUDGET_END_DATE");
    }

    public String getBudgetCodesRefName() {
        return budgetCodesRefName;
    }

    public String getBeginDate() {
        return beginDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getInSaldo() {
        return inSaldo;
    }

    public String getOutSaldo() {
        return outSaldo;
    }

    public String getBudgetName() {
        return budgetName;
    }

    public String getBudgetBeginDate() {
        return budgetBeginDate;
    }

    public String getBudgetEndDate() {
        return budgetEndDate;
    }
}
