package com.melrinia.ui;

/**
 * A bank in the account tree: its short name and BIC; its children are the accounts.
 */
public class BankNode extends TreeNode2 {

    private final String name;
    private String bic;

    public BankNode(String name) {
        super(name);
        this.name = name;
    }

    public void setBic(String bic) {
        this.bic = bic;
    }

    public String getBankCode() {
        return bic;
    }

    public String getBankKey() {
        return bic;
    }

    /** The bank's name, shown in the title of its accounts' operations window. */
    public String getAccountNumber() {
        return name;
    }
}
