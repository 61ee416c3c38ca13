/*
 * Carries the input for a single letter export: a document content map fixed at construction, plus
 * branch name, mailbox name and attachment file names set later through setters.
 * IBank2LetterExporter reads all four, and any of them left unset stays null.
 */
package com.melrinia.ibank.export.machine.letters;

import java.util.List;
import java.util.Map;

public class LetterExportInfo {
    private String branchName;

    private String mailBoxName;

    private Map<String, String> documentContent;

    private List<String> attachFileNameList;

    /**
     * The map is stored by reference, so changes the caller makes before export show up in the
     * output.
     */
    public LetterExportInfo(Map<String, String> documentContent) {
        this.documentContent = documentContent;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public String getBranchName() {
        return branchName;
    }

    public void setMailBoxName(String mailBoxName) {
        this.mailBoxName = mailBoxName;
    }

    public String getMailBoxName() {
        return mailBoxName;
    }

    public Map<String, String> getDocumentContent() {
        return documentContent;
    }

    public void setAttachFileNameList(List<String> attachFileNameList) {
        this.attachFileNameList = attachFileNameList;
    }

    public List<String> getAttachFileNameList() {
        return attachFileNameList;
    }
}
