package com.melrinia.ui;

import com.melrinia.ibank.export.ExportTextUtils;

/**
 * Statement columns in output order: header title and the extractor that reads the value from a
 * row.
 */
enum ExportColumn {

    ORGANIZATION_NAME("Клиент", new MapValueResolver("ORGANIZATION_NAME_FIELD")),
    ACCOUNT("Счет", new AccountValue()),
    OPER_ID("ID операции", new MapValueResolver("OPERID")),
    OPER_DATE("Дата операции", new MapValueResolver("OD")),
    OPER_CODE("Код операции", new MapValueResolver("OC")),
    CORR_BANK_BIC("Бик банка", new MapValueResolver("CBB")),
    CORR_BANK_ACC("Кор. счет банка", new MapValueResolver("CBA")),
    CORR_BANK_NAME("Название банка", new MapFieldValue("CBN")),
    CORR_ACC("Счет корреспондента", new MapValueResolver("CA")),
    CORR_NAME("Корреспондент", new MapFieldValue("CN")),
    NUM_DOC("Номер документа", new MapValueResolver("ND")),
    DATE_DOC("Дата документа", new MapValueResolver("DD")),
    OPER_DEBIT("Дебет", new AmountValue("D")),
    OPER_CREDIT("Кредит", new AmountValue("C")),
    OPER_RUR("Рублевое покрытие", new AmountValue("RP")),
    CODE("Код", new MapFieldValue("CODE")),
    NOTE_PAYMENT("Примечание", new MapFieldValue("NP")),
    CORR_INN("ИНН Корреспондента", new MapValueResolver("CI")),
    QUEUE("Очередность платежа", new MapValueResolver("QUEUE")),
    REZ_FIELD("Рез. поле", new MapValueResolver("RF")),
    ID_DOC("ID докум.", new MapValueResolver("IDD")),
    CODE_PURPOSE("Код вида дохода", new MapValueResolver("CODE_PURPOSE"));

    private String title;
    private TextProvider extractor;

    ExportColumn(String title, TextProvider extractor) {
        this.title = title;
        this.extractor = extractor;
    }

    public final String getTitle() {
        return title;
    }

    public final TextProvider getExtractor() {
        return extractor;
    }

    /**
     * Uses "UA" when present, else "AC".
     */
    static class AccountValue implements TextProvider {

        public String describe(ContextObject ctx) {
            String res = (String) ctx.getValues().get("UA");
            if (ExportTextUtils.isBlank(res))
                res = (String) ctx.getValues().get("AC");
            // The writer takes no null, so a missing account gives an empty field.
            return res == null ? "" : res;
        }
    }

    /**
     * With a semicolon separator the decimal point becomes a comma, e.g. "1500.25" gives "1500,25".
     */
    static class AmountValue implements TextProvider {

        private String key;

        AmountValue(String key) {
            this.key = key;
        }

        public String describe(ContextObject ctx) {
            String res = (String) ctx.getValues().get(key);
            if (ExportTextUtils.isBlank(res))
                return "";
            return ctx.getCsvFormat() == CsvSeparator.SEMICOLON ? res.replace(".", ",") : res;
        }
    }
}
