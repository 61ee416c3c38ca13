/*
 * Row builder for the overdraft registry: it keeps the base name and ID columns and copies the
 * card fields plus the overdraft limit.
 */
package com.melrinia.ibank.print.content;

/**
 * Класс для подготовки таблицы "Заявка на овердрафт".
 */
public class OverdraftOrderTablePreparer extends AbstractTablePreparer {


    @Override
    protected String[] getTableFields() {
        return new String[]{"NUM_DOC",
                "IDCARD_ISSUER",
                "IDCARD_ISSUE_DATE",
                "CARD_TYPE",
                "CARD_CURRENCY",
                "LIMIT_OVERDRAFT"
        };
    }
}
