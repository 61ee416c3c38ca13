/*
 * Immutable pair of a transit account number and a BIC, both stored exactly as passed.
 */
package com.melrinia.ibank.print.document.data;

public class InfTransitAccount {
    private final String account;
    private final String bic;

    public InfTransitAccount(String account, String bic) {
        this.account = account;
        this.bic = bic;
    }

    public String getAccount() {
        return account;
    }

    public String getBic() {
        return bic;
    }
}
