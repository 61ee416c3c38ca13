/*
 * Holds a treasury account number together with its bank's BIC and name; all three fields are
 * final, set only in the constructor and read through getters.
 */
package com.melrinia.imp.core.content;

public class InfTreasuryAccount {

    private final String accountNumber;
    private final String bankBic;
    private final String bankName;

    public InfTreasuryAccount(String accountNumber, String bankBic, String bankName) {
        this.accountNumber = accountNumber;
        this.bankBic = bankBic;
        this.bankName = bankName;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getBankBic() {
        return bankBic;
    }

    public String getBankName() {
        return bankName;
    }

}
