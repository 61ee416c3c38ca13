package com.melrinia.imp.core.content;

import java.io.Serializable;

/**
 * Сведения о банке для импорта: наименование, корреспондентский счет, признак Федерального
 * казначейства.
 */
public class InfBank implements Serializable {
    private String name;
    private String account;
    private boolean federalTreasury;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public boolean isFederalTreasury() {
        return federalTreasury;
    }

    public void setFederalTreasury(boolean federalTreasury) {
        this.federalTreasury = federalTreasury;
    }
}
