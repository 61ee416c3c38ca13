package com.melrinia.sinker.services.impl.report.model;

import java.util.List;

/**
 * A bank (BIC) and the accounts in it that a budget item report covers.
 */
public class BudgetItemBicAccounts {

    private String bic;
    private List<String> accounts;

    public String getBic() {
        return bic;
    }

    public void setBic(String bic) {
        this.bic = bic;
    }

    public List<String> getAccounts() {
        return accounts;
    }

    public void setAccounts(List<String> accounts) {
        this.accounts = accounts;
    }
}
