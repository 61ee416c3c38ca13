/*
 * Mutable set of criteria for selecting accounts, built with chained setters that return this.
 * Each has* method reports whether a criterion is present and treats anything ImportUtils.isEmpty
 * calls empty as absent, so callers can skip unset criteria. The type and state lists are created
 * on first add.
 */
package com.melrinia.imp.core.content;

import java.util.ArrayList;
import java.util.List;

import static com.melrinia.imp.core.utils.ImportUtils.isEmpty;

public class InfAccountFilter {

    /**
     * Boxed, so it stays null when no client has been set.
     */
    private Long clientId;
    private String bic;

    private String account;
    private List<Integer> types;
    private List<Integer> states;

    private String currency;
    /**
     * Defaults to false until setExternalFlag is called.
     */
    private boolean externalFlag;

    public Long getClientId() {
        return clientId;
    }

    public InfAccountFilter setClientId(Long clientId) {
        this.clientId = clientId;
        return this;
    }

    public String getBic() {
        return bic;
    }

    public InfAccountFilter setBic(String bic) {
        this.bic = bic;
        return this;
    }

    public String getAccount() {
        return account;
    }

    public InfAccountFilter setAccount(String account) {
        this.account = account;
        return this;
    }

    public List<Integer> getTypes() {
        return types;
    }

    public InfAccountFilter setTypes(List<Integer> types) {
        this.types = types;
        return this;
    }

    /**
     * Appends without checking for duplicates; adding 2 twice stores it twice.
     */
    public InfAccountFilter addType(int type) {
        if (types == null) {
            types = new ArrayList<>();
        }
        types.add(type);
        return this;
    }

    /**
     * Adds each value in order through addType; with no arguments, the list is left as it was.
     */
    public InfAccountFilter addTypes(int... types) {
        for (int type : types) {
            addType(type);
        }
        return this;
    }

    public String getCurrency() {
        return currency;
    }

    public InfAccountFilter setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public boolean isExternalFlag() {
        return externalFlag;
    }

    public InfAccountFilter setExternalFlag(boolean externalFlag) {
        this.externalFlag = externalFlag;
        return this;
    }

    public boolean hasBic() {
        return !isEmpty(bic);
    }

    public boolean hasAccount() {
        return !isEmpty(account);
    }

    public boolean hasTypes() {
        return !isEmpty(types);
    }

    /**
     * Stops at an empty list before calling contains; the int is boxed to match the stored Integer
     * values.
     */
    public boolean hasType(int type) {
        return !isEmpty(types) && types.contains(type);
    }

    public boolean hasCurrency() {
        return !isEmpty(currency);
    }

    public InfAccountFilter addState(int state) {
        if (states == null) {
            states = new ArrayList<>();
        }
        states.add(state);
        return this;
    }

    public boolean hasStates() {
        return !isEmpty(states);
    }

    /**
     * Works like hasType, but against the state list filled by addState.
     */
    public boolean hasState(int state) {
        return !isEmpty(states) && states.contains(state);
    }
}
