/*
 * Mutable holder for the filters of a budget lookup: a BIC, an account, a document date, a date
 * range and a set of status values, all null until set.
 */
package com.melrinia.sinker.services.impl.budget.model;

import java.util.Date;

public class GetBudgetsRequest {
    private String bic;
    private String account;
    private Date docDate;
    private Date bdate;
    private Date edate;
    /**
     * The array is kept as passed, not copied, so editing it afterwards changes this request.
     */
    private Long[] statuses;

    public String getBic() {
        return bic;
    }

    public String getAccount() {
        return account;
    }

    public Date getDocDate() {
        return docDate;
    }

    public Date getBdate() {
        return bdate;
    }

    public Date getEdate() {
        return edate;
    }

    public Long[] getStatuses() {
        return statuses;
    }


    /**
     * Stores the value as the bic property despite the parameter name.
     */
    public void setBic(String clientBic) {
        this.bic = clientBic;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setDocDate(Date docDate) {
        this.docDate = docDate;
    }

    public void setBdate(Date bdate) {
        this.bdate = bdate;
    }

    public void setEdate(Date edate) {
        this.edate = edate;
    }

    public void setStatuses(Long[] budgetStatuses) {
        this.statuses = budgetStatuses;
    }

}
