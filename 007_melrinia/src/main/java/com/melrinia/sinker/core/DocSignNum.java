/*
 * Carries a signature number for one account, branch and document type, plus a by-account flag
 * kept as text. toString shows every field except that flag.
 */
package com.melrinia.sinker.core;

public class DocSignNum extends JeevesOrm {

    public String account;
    public String branchId;
    public String docType;
    public int     signNum;
    public String z0ByAccount;
    
    public String toString()
    {
        StringBuilder out = new StringBuilder();
        out.append("DocSignNum[");
        out.append("account=").append(account).append(", ");
        out.append("branchId=").append(branchId).append(", ");
        out.append("docType=").append(docType).append(", ");
        out.append("signNum=").append(getSignNum()).append("]");
        return out.toString();
    }

    public int getSignNum() {
        return signNum;
    }

    /** Signatures are counted per account (the newer client's sign rights): by_account="1" from the sync. */
    public boolean isByAccount() {
        // Only the exact string "1" counts, so null, "0" or "true" all give false. Calling equals
        // on the literal keeps a null flag from throwing.
        return "1".equals(z0ByAccount);
    }

}
