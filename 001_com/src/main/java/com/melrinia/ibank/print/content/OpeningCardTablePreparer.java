/*
 * Row builder for the card opening registry: it adds latin name, residency and factual address
 * columns to the base row, and lists the extra card, birth date and phone fields copied from the
 * document.
 */
package com.melrinia.ibank.print.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.data.InfExportContent;
import com.melrinia.ibank.print.util.SalaryUtils;

import java.util.Map;

/**
 * Класс для подготовки таблицы "Заявление на открытие карт".
 */
public class OpeningCardTablePreparer extends AbstractTablePreparer {

    @Override
    public Map<String, Object> prepareTable(final InfExportContent infExportContent) {
        Map<String, Object> result = super.prepareTable(infExportContent);
        // The latin name is first name then last name, the reverse of the FIO order in the base
        // row.
        result.put("NAME_LATIN", (Util.defaultString(infExportContent.getValueByName("FIRST_NAME_LATIN"))
                + " "
                + Util.defaultString(infExportContent.getValueByName("LAST_NAME_LATIN"))).trim());
        // Only the exact string 1 means resident; anything else, a missing value included, prints
        // as non-resident.
        result.put("IS_RESIDENT", "1".equals(infExportContent.getValueByName("IS_RESIDENT"))
                ? "резидент" : "нерезидент");
        // Address parts are taken by SalaryUtils from the fields with the FACT_ prefix.
        result.put("FACT_ADDRESS", SalaryUtils.makeAddressString("FACT_", infExportContent));
        return result;
    }

    @Override
    protected String[] getTableFields() {
        return new String[]{"NUM_DOC",
                "IDCARD_ISSUER",
                "IDCARD_ISSUE_DATE",
                "CARD_TYPE",
                "CARD_CURRENCY",
                "BIRTHDATE",
                "MOBILE_PHONE"
        };

    }
}
