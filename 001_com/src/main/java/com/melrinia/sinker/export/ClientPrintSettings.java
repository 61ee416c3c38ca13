/*
 * Reads a client's print options once from XML attributes and serves them through the print
 * library's settings interface. Seven flags come from the element; the copy, stamp, system-date
 * and printing options are fixed constants, so instances differ only in those seven flags.
 */
package com.melrinia.sinker.export;

import com.melrinia.ibank.print.IPrintSettings;
import com.melrinia.util.XmlElement;

/**
 * Класс-обертка для настроек печати клиента.
 * 
 */
class ClientPrintSettings implements IPrintSettings {

    private final boolean bankStamp;
    private final boolean acceptInfo;
    private final boolean ecpOwnerInfo;
    private final boolean clientComment;
    private final boolean bankComment;
    private final boolean serviceInfo;
    private final boolean signersList;

    /**
     * The default argument is true for PRINT and INFO and false for the other five; PRINT feeds
     * bankStamp and INFO feeds serviceInfo.
     */
    ClientPrintSettings(XmlElement settings) {
        bankStamp = settings.getBooleanAttribute("PRINT", "true", "false", true);
        serviceInfo = settings.getBooleanAttribute("INFO", "true", "false", true);
        acceptInfo = settings.getBooleanAttribute("ACCEPT_INFO", "true", "false", false);
        ecpOwnerInfo = settings.getBooleanAttribute("OWNER_INFO", "true", "false", false);
        clientComment = settings.getBooleanAttribute("CLIENT_COMMENTS", "true", "false", false);
        bankComment = settings.getBooleanAttribute("BANK_COMMENTS", "true", "false", false);
        signersList = settings.getBooleanAttribute("SIGNERS_LIST", "true", "false", false);
    }

    @Override
    public boolean isBankStamp() {
        return bankStamp;
    }

    @Override
    public boolean isEcpOwnerInfo() {
        return ecpOwnerInfo;
    }

    @Override
    public boolean isClientComment() {
        return clientComment;
    }

    @Override
    public boolean isServiceInfo() {
        return serviceInfo;
    }

    @Override
    public boolean isBankComment() {
        return bankComment;
    }

    @Override
    public boolean isAcceptInfo() {
        return acceptInfo;
    }

    /**
     * Fixed: the system date is printed whatever the XML holds.
     */
    @Override
    public boolean isPrintSystemDate() {
        return true;
    }
    @Override
    public boolean isCopyDocs() {
        return false;
    }

    @Override
    public int getCopyNum() {
        return 1;
    }

    /**
     * Fixed to false, like copies and current-date stamping; there is one copy and no custom stamp
     * status.
     */
    @Override
    public boolean isPrintingEnabled() {
        return false;
    }

    @Override
    public boolean isStampCurrentDate() {
        return false;
    }

    @Override
    public String getStampCustomStatus() {
        return null;
    }

    @Override
    public boolean isSignersList() {
        return signersList;
    }

    /**
     * Lists the seven flags and the system-date option; the other fixed values are left out.
     */
    @Override
    public String toString() {
        return "bankStamp=" + bankStamp
                + ", ecpOwnerInfo=" + ecpOwnerInfo
                + ", clientComment=" + clientComment
                + ", serviceInfo=" + serviceInfo
                + ", acceptInfo=" + acceptInfo
                + ", printSystemDate=" + isPrintSystemDate()
                + ", signersList=" + signersList
                + ", bankComment=" + bankComment;
    }
}
