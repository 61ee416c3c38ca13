/*
 * Maps a counterparty directory name to the Content-Type value written by IBank2Exporter.
 * getValueOf resolves the incoming name.
 */
package com.melrinia.ibank.export.machine.counteragents;

public enum ThesaurusType {
    BENEFICIARIES("beneficiaries", "ref/beneficiar"),
    MBENEFICIARIES("mbeneficiaries", "ref/mbeneficiar"),
    RECIPIENTS("recipients", "ref/recipient"),
    MRECIPIENTS("mrecipients", "ref/mrecipient");

    private String thesaurusName;
    private String exportName;


    ThesaurusType(String thesaurusName, String exportName) {
        this.thesaurusName = thesaurusName;
        this.exportName = exportName;
    }

    /**
     * Linear search with an exact, case-sensitive match. For example, "recipients" returns
     * RECIPIENTS, exported as ref/recipient. A null or unknown name matches nothing and throws
     * IllegalArgumentException.
     */
    public static ThesaurusType getValueOf(String name) {
        for (ThesaurusType thesaurusType : values()) {
            if (thesaurusType.thesaurusName.equals(name)) {
                return thesaurusType;
            }
        }

        throw new IllegalArgumentException("Неизвестное имя справочника контрагентов: " + name);
    }

    public final String getThesaurusName() {
        return thesaurusName;
    }

    public final String getExportName() {
        return exportName;
    }
}
