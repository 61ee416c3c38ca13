/*
 * Mutable pair of an account id and an external flag. Because both are primitives, an unset object
 * reads as 0 and false.
 */
package com.melrinia.sinker.services.impl.export.model;

public class OpersAccountData {

    private long accountId;
    private boolean external;

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public boolean isExternal() {
        return external;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }
}
