package com.melrinia.ibank.print.content;

/**
 * Класс для подготовки таблицы "Заявка на перевыпуск карт банка".
 */
public class RecreateCardOrderTablePreparer extends AbstractTablePreparer {


    @Override
    protected String[] getTableFields() {
        // These are the common card columns only, with nothing extra.
        return new String[]{"NUM_DOC",
                "IDCARD_ISSUER",
                "IDCARD_ISSUE_DATE",
                "CARD_TYPE",
                "CARD_CURRENCY"
        };
    }
}
