/*
 * Serializable account record with plain getters and chainable setters, plus shared integer
 * constants for account types and states. Fields stay at 0 or null until they are set.
 */
package com.melrinia.imp.core.content;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class InfAccount implements Serializable {

    /**
     * Empty and unmodifiable; passed to InfAccountFilter.setTypes, it makes hasTypes() report
     * false.
     */
    public final static List<Integer> ALL = Collections.emptyList();
    public final static int NO_ASSIGNMENT_ID = -1;
    public final static int SETTLEMENT = 0;
    public final static int SETTLEMENT_DU = 6;
    public final static int SPECIAL = 8;
    public final static int EXT_ACCOUNT_TYPE = 200;
    public final static int ACTIVE = 2;

    private long id;
    private int type;
    private String account;
    private String bic;
    private String comments;
    private String bankName;
    private String currency;
    private int state;

    public long getId() {
        return id;
    }

    public String getBankName() {
        return bankName;
    }

    public String getAccount() {
        return account;
    }

    public int getType() {
        return type;
    }

    public String getBic() {
        return bic;
    }

    public String getComments() {
        return comments;
    }

    public String getCurrency() {
        return currency;
    }

    public int getState() {
        return state;
    }

    /**
     * Each setter returns the same instance, so an account can be built in one expression, for
     * example new InfAccount().setId(1).setType(SETTLEMENT).
     */
    public InfAccount setId(long accountId) {
        this.id = accountId;
        return this;
    }

    public InfAccount setType(int type) {
        this.type = type;
        return this;
    }

    public InfAccount setAccount(String account) {
        this.account = account;
        return this;
    }

    public InfAccount setBic(String bic) {
        this.bic = bic;
        return this;
    }

    public InfAccount setComments(String comments) {
        this.comments = comments;
        return this;
    }

    public InfAccount setBankName(String bankName) {
        this.bankName = bankName;
        return this;
    }

    public InfAccount setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public InfAccount setState(int state) {
        this.state = state;
        return this;
    }

    /**
     * The id is left out of the printed form, so two accounts that differ only in id print alike.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("InfAccount [");
        builder.append("type=").append(type);
        builder.append(", account=").append(account);
        builder.append(", bic=").append(bic);
        builder.append(", comments=").append(comments);
        builder.append(", bankName=").append(bankName);
        builder.append(", currency=").append(currency);
        builder.append(", state=").append(state);
        builder.append("]");

        return builder.toString();
    }

}
