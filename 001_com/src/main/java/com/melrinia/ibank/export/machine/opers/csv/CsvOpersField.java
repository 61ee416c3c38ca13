/*
 * Defines the CSV columns in output order. Each column pairs a Russian header caption with a
 * processor that pulls its cell from a CsvLineData map. Most processors read a single key from the
 * operation map. Others add a fallback key, decimal-comma conversion or separator-aware escaping.
 * The exporter may remove columns, but it never reorders them.
 */
package com.melrinia.ibank.export.machine.opers.csv;

import com.melrinia.ibank.export.MachineExportUtils;
import com.melrinia.ibank.export.machine.CsvSeparatorType;

enum CsvOpersField {

    ORGANIZATION_NAME("Клиент", new OrganizationNameProcessor()),
    ACCOUNT("Счет", new AccountProcessor()),
    OPER_ID("ID операции", new SimpleProcessor("OPERID")),
    OPER_DATE("Дата операции", new SimpleProcessor("OD")),
    OPER_CODE("Код операции", new SimpleProcessor("OC")),
    CORR_BANK_BIC("Бик банка", new SimpleProcessor("CBB")),
    CORR_BANK_ACC("Кор. счет банка", new SimpleProcessor("CBA")),
    CORR_BANK_NAME("Название банка", new SpecialSymbolsProcessor("CBN")),
    CORR_ACC("Счет корреспондента", new SimpleProcessor("CA")),
    CORR_NAME("Корреспондент", new SpecialSymbolsProcessor("CN")),
    NUM_DOC("Номер документа", new SimpleProcessor("ND")),
    DATE_DOC("Дата документа", new SimpleProcessor("DD")),
    OPER_DEBIT("Дебет", new AmountProcessor("D")),
    OPER_CREDIT("Кредит", new AmountProcessor("C")),
    OPER_RUR("Рублевое покрытие", new AmountProcessor("RP")),
    CODE("Код", new SpecialSymbolsProcessor("CODE")),
    NOTE_PAYMENT("Примечание", new SpecialSymbolsProcessor("NP")),
    CORR_INN("ИНН Корреспондента", new SimpleProcessor("CI")),
    QUEUE("Очередность платежа", new SimpleProcessor("QUEUE")),
    REZ_FIELD("Рез. поле", new SimpleProcessor("RF")),
    ID_DOC("ID докум.", new SimpleProcessor("IDD")),
    CODE_PURPOSE("Код вида дохода", new SimpleProcessor("CODE_PURPOSE"));

    private String opersFieldName;
    private Processor processor;

    CsvOpersField(String opersFieldName, Processor processor) {
        this.opersFieldName = opersFieldName;
        this.processor = processor;
    }

    public final String getOpersFieldName() {
        return opersFieldName;
    }

    public final Processor getProcessor() {
        return processor;
    }

    /**
     * Turns one row's data into one cell value; the exporter then replaces blank results with
     * empty cells.
     */
    interface Processor {
        String process (CsvLineData csvLineData);
    }

    /**
     * Reads the organization name that the exporter injects under ORGANIZATION_NAME_FIELD, not a
     * key of the operation itself.
     */
    static class OrganizationNameProcessor implements Processor {

        private OrganizationNameProcessor() {
        }

        public String process(CsvLineData csvLineData) {
            return csvLineData.getReportTopicData().get(CsvLineData.ORGANIZATION_NAME_FIELD);
        }
    }

    /**
     * Returns the value of one key unchanged, with none of the escaping that
     * SpecialSymbolsProcessor applies.
     */
    static class SimpleProcessor implements Processor {

        private String fieldName;

        /**
         * These private constructors are still usable by the enum constants, because nested
         * classes share access with their enclosing type.
         */
        private SimpleProcessor(String fieldName) {
            this.fieldName = fieldName;
        }

        public String process(CsvLineData csvLineData) {
            return csvLineData.getReportTopicData().get(fieldName);
        }
    }

    static class AccountProcessor implements Processor {

        private AccountProcessor() {
        }

        /**
         * Prefers the UA key and falls back to AC when UA is blank, so a row with an empty UA
         * still shows the AC account.
         */
        public String process(CsvLineData csvLineData) {
            String res = csvLineData.getReportTopicData().get("UA");
            if (MachineExportUtils.isBlank(res))
                res = csvLineData.getReportTopicData().get("AC");
            return res;
        }
    }

    static class AmountProcessor implements Processor {

        private String fieldName;

        private AmountProcessor(String fieldName) {
            this.fieldName = fieldName;
        }

        public String process(CsvLineData csvLineData) {
            String res = csvLineData.getReportTopicData().get(fieldName);
            // Only with the SEMICOLON separator is the dot swapped, for example "1500.75" becomes
            // "1500,75", where a comma cannot be mistaken for the separator. Every dot in the
            // value is replaced, and with other separators the value is left as is.
            if (MachineExportUtils.isNotBlank(res) && csvLineData.getSeparator() == CsvSeparatorType.SEMICOLON)
                res = res.replace(".", ",");
            return res;
        }
    }

    static class SpecialSymbolsProcessor implements Processor {

        private String fieldName;

        private SpecialSymbolsProcessor(String fieldName) {
            this.fieldName = fieldName;
        }

        public String process(CsvLineData csvLineData) {
            String res = csvLineData.getReportTopicData().get(fieldName);
            // Blank values become an empty string without escaping. Other values go through
            // escapeCsvValue with this row's separator, so the escaping follows the separator in
            // use.
            if (MachineExportUtils.isBlank(res)) {
                return "";
            } else {
                return MachineExportUtils.escapeCsvValue(res, csvLineData.getSeparator());
            }
        }
    }
}
