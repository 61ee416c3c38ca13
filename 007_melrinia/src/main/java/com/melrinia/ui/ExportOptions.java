/*
 * Holds print and display switches read once from an XML element and exposes them through
 * PrintOptions. Six switches come from attributes, while the other PrintOptions answers are fixed:
 * a copy count of 1, no report name, bank comments hidden and system-date printing on.
 */
package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import com.melrinia.ibank.export.PrintOptions;

class ExportOptions implements PrintOptions {
    private final boolean printEnabled;
    private final boolean ownerInfo;
    private final boolean clientComments;
    private final boolean infoEnabled;
    private final boolean acceptInfo;
    private final boolean signersList;

    /**
     * Each attribute is read with "true" and "false" as its literals. The last argument is true
     * only for PRINT and INFO, which is the one place their handling differs from the other four.
     */
    ExportOptions(XmlElement elem) {
        printEnabled =        elem.getBooleanAttribute("PRINT",           "true", "false", true);
        infoEnabled =         elem.getBooleanAttribute("INFO",            "true", "false", true);
        acceptInfo =          elem.getBooleanAttribute("ACCEPT_INFO",     "true", "false", false);
        ownerInfo =           elem.getBooleanAttribute("OWNER_INFO",      "true", "false", false);
        clientComments =      elem.getBooleanAttribute("CLIENT_COMMENTS", "true", "false", false);
        signersList =         elem.getBooleanAttribute("SIGNERS_LIST",    "true", "false", false);
    }

    public boolean isPrintEnabled() {
        return printEnabled;
    }

    public boolean isOwnerInfoVisible() {
        return ownerInfo;
    }

    public boolean isClientCommentsVisible() {
        return clientComments;
    }

    public boolean isInfoVisible() {
        return infoEnabled;
    }

    public boolean isBankCommentsVisible() {
        return false;
    }

    public boolean isAcceptInfoVisible() {
        return acceptInfo;
    }


    public boolean isIbsdEnabled() {
        return true;
    }

    public boolean isPrintDocsEnabled() {
        return false;
    }

    public int getCopyNum() {
        return 1;
    }

    public boolean isSignersListVisible() {
        return signersList;
    }

    public boolean isReadOnly() {
        return false;
    }

    public String getReportName() {
        return null;
    }

    public boolean isLocked() {
        return false;
    }

    /**
     * The labels differ from the attribute names: bankStamp is PRINT, ecpOwnerInfo is OWNER_INFO,
     * serviceInfo is INFO, and printSystemDate always shows true.
     */
    public String toString() {
        return "bankStamp=" + printEnabled + ", ecpOwnerInfo=" + ownerInfo + ", clientComment=" + clientComments
                + ", serviceInfo=" + infoEnabled + ", acceptInfo=" + acceptInfo
                + ", printSystemDate="  + isIbsdEnabled()
                + ", signersList="  + signersList;
    }
}
