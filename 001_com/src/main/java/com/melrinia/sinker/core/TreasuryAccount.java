/*
 * Holds a treasury account number with its bank's BIC and name plus a separate bic field, printed
 * quoted by toString.
 */
package com.melrinia.sinker.core;

/**
 * Казначейский счет
 */
public class TreasuryAccount extends JeevesOrm
{
    public String accountNumber;
    public String bankBic;
    public String bankName;
    public String bic;

    @Override
    public String toString() {
        return "accountNumber='" + accountNumber + '\'' +
                ", bankBic='" + bankBic + '\'' +
                ", bankName='" + bankName + '\'' +
                ", bic='" + bic + '\'';
    }
}
