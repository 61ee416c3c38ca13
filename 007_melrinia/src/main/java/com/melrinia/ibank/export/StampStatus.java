/*
 * Enumerates statuses, each carrying the Russian text that getPrintName returns for printing, such
 * as ACCEPTED printed as ПРИНЯТО.
 */
package com.melrinia.ibank.export;

public enum StampStatus {

    ACCEPTED("ПРИНЯТО"),
    REJECTED("ОТВЕРГНУТО"),
    EXECUTED("ИСПОЛНЕНО"),
    ARRIVED("ПОСТУПИЛО"),
    SENT("ОТПРАВЛЕНО"),
    SENT_TO_BANK("НАПРАВЛЕНО В БАНК");


    private String printName;

    private StampStatus(String printName) {
        this.printName = printName;
    }

    public String getPrintName() {
        return printName;
    }

}
