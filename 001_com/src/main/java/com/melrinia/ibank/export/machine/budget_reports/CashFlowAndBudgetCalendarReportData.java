/*
 * Mutable holder for one cash-flow and budget-calendar report, filled by a caller and read by the
 * exporter. It holds header parameters keyed by name, a list of accounts in insertion order, and
 * an iterator of budget-code rows.
 */
package com.melrinia.ibank.export.machine.budget_reports;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CashFlowAndBudgetCalendarReportData {

    private Map<String, String> headerParams;
    /**
     * An iterator, not a list, so it can be walked only once: a second export of the same object
     * sees no budget codes. Null until set.
     */
    private Iterator<Map<String, String>> budgetCodeIterator;
    private List<Account> accounts = new ArrayList<>();

    public void addAccount(Account account) {
        this.accounts.add(account);
    }

    public Map<String, String> getHeaderParams() {
        return headerParams;
    }

    public void setHeaderParams(Map<String, String> headerParams) {
        this.headerParams = headerParams;
    }

    public Iterator<Map<String, String>> getBudgetCodeIterator() {
        return budgetCodeIterator;
    }

    public void setBudgetCodeIterator(Iterator<Map<String, String>> budgetCodeIterator) {
        this.budgetCodeIterator = budgetCodeIterator;
    }

    /**
     * Returns the internal list itself, so changes made through it alter this object.
     */
    public List<Account> getAccounts() {
        return accounts;
    }

    /**
     * Immutable account row, written by the exporter as four indexed keys.
     */
    public static class Account {
        private String clientName;
        private String bankBic;
        private String bankName;
        private String accountNumber;

        public Account(String clientName, String bankBic, String bankName, String accountNumber) {
            this.clientName = clientName;
            this.bankBic = bankBic;
            this.bankName = bankName;
            this.accountNumber = accountNumber;
        }

        public String getClientName() {
            return clientName;
        }

        public String getBankBic() {
            return bankBic;
        }

        public String getBankName() {
            return bankName;
        }

        public String getAccountNumber() {
            return accountNumber;
        }
    }
}
