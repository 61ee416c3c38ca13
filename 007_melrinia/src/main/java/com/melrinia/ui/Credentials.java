package com.melrinia.ui;

/**
 * The four values a ReportFormatter gives for an export request, in the order BankInfoProvider
 * makes them: currency, our bank's name, its BIC and its account.
 */
public class Credentials {

    private final String primary;
    private final String secondary;
    private final String tertiary;
    private final String quaternary;

    public Credentials(String primary, String secondary, String tertiary, String quaternary) {
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
        this.quaternary = quaternary;
    }

    public String getPrimary() {
        return primary;
    }

    public String getSecondary() {
        return secondary;
    }

    public String getTertiary() {
        return tertiary;
    }

    public String getQuaternary() {
        return quaternary;
    }
}
