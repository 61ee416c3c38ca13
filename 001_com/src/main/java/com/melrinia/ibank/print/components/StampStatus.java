/*
 * Lists the document statuses a print stamp can show. Each status is bound to the fixed uppercase
 * Russian label that getPrintName returns for printing.
 */
package com.melrinia.ibank.print.components;

/**
 * Статус документа, который может быть отображен в печатной версии
 *
 */
public enum StampStatus {
    ACCEPTED("ПРИНЯТО"),
    REJECTED("ОТВЕРГНУТО"),
    EXECUTED("ИСПОЛНЕНО"),
    ARRIVED("ПОСТУПИЛО"),
    SENT("ОТПРАВЛЕНО"),
    SENT_TO_BANK("НАПРАВЛЕНО В БАНК");

    private String printName;

    StampStatus(String printName) {
        this.printName = printName;
    }

    public final String getPrintName() {
        return printName;
    }
}
