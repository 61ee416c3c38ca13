/*
 * Declares the report section names and the accessors that print settings are read through. The
 * ten section constants pair with ten accessors, such as COPY_NUM_SECTION with getCopyNum. Nine of
 * those accessors are boolean flags and one is an int copy count, alongside read-only, lock and
 * report-name queries.
 */
package com.melrinia.ibank.export;

public interface PrintOptions {
    String PRINT_SECTION = "PRINT";
    String OWNER_INFO_SECTION = "OWNER_INFO";
    String CLIENT_COMMENTS_SECTION = "CLIENT_COMMENTS";
    String INFO_SECTION = "INFO";
    String BANK_COMMENTS_SECTION = "BANK_COMMENTS";
    String ACCEPT_INFO_SECTION = "ACCEPT_INFO";
    String IBSD_SECTION = "IBSD";
    String PRINT_DOCS_SECTION = "PRINT_DOCS";
    String COPY_NUM_SECTION = "COPY_NUM";
    String SIGNERS_LIST_SECTION = "SIGNERS_LIST";

    int DEFAULT_FLAG = 1;

    boolean isPrintEnabled();
    boolean isOwnerInfoVisible();
    boolean isClientCommentsVisible();
    boolean isInfoVisible();
    boolean isBankCommentsVisible();
    boolean isAcceptInfoVisible();
    boolean isIbsdEnabled();
    boolean isPrintDocsEnabled();
    int getCopyNum();
    boolean isSignersListVisible();
    boolean isReadOnly();
    String getReportName();
    boolean isLocked();
}
