/*
 * Immutable holder for a bank's details: BIC, name, optional English and short names,
 * correspondent account and optional SWIFT code. The three constructors chain down to the full
 * one, so every field is assigned exactly once and any value not passed stays null.
 */
package com.melrinia.ibank.print.document.data;

public class InfBank {
    private final String bic;
    private final String name;
    private final String engName;
    private final String shortName;
    private final String billCorr;
    private final String swift;

    /**
     * The shortest form leaves the English name, the short name and the SWIFT code null.
     */
    public InfBank(String bic, String name, String billCorr){
        this(bic, name, null, null, billCorr);
    }
    public InfBank(String bic, String name, String engName, String shortName, String billCorr){
        this(bic, name, engName, shortName, billCorr, null);
    }
    public InfBank(String bic, String name, String engName, String shortName, String billCorr, String swift){
        this.bic = bic;
        this.name = name;
        this.engName = engName;
        this.shortName = shortName;
        this.billCorr = billCorr;
        this.swift = swift;
    }

    public String getBic() {
        return bic;
    }

    public String getName() {
        return name;
    }

    public String getEngName() {
        return engName;
    }

    public String getShortName() {
        return shortName;
    }

    public String getBillCorr() {
        return billCorr;
    }

    public String getSwift() {
        return swift;
    }
}
