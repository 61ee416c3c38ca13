/*
 * Puts print options for a contract bargain passport into bank-side content. Four boolean switches
 * and the empty-row mode come from system properties, defaulting to false and "always". Two date
 * flags follow: one compares the document date in content slot 0 with a fixed edge date, the other
 * compares the READY status time from the history with another fixed edge.
 */
package com.melrinia.sinker.export.content;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.ui.DocumentHistoryUtils;
import com.melrinia.ui.DocumentStatus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Заполнения параметров печати паспорта сделки по контракту
 */
public class BargainPassportContractBankContentPreparer  implements IBankDataContentPreparer {

    private static final String PRINT_SECOND_PAGE_BANK_MARKS_KEY =
            "documents.bargain_passport_contract.print_second_page_bank_marks";

    private static final String PRINT_BANK_EMPLOYEE_MARK_DATE_KEY =
            "documents.bargain_passport_contract.print_bank_employee_mark_date";

    private static final String EXTRA_INFORMATION_KEY =
            "documents.bargain_passport_contract.extra_information";

    private static final String PRINT_SIGN_KEY =
            "documents.deal_passport.print_sign";

    private static final String PRINT_EMPTY_ROW_KEY =
            "documents.deal_passport.print_empty_row";

    /**
     * Default for PRINT_EMPTY_ROW when the property is unset; the value is passed on as a string,
     * not a boolean.
     */
    private static final String ALWAYS_VALUE = "always";

    /**
     * Parses only the two fixed edge dates below, each in day.month.year form.
     */
    private SimpleDateFormat DATE_FORMAT_DMY = new SimpleDateFormat("dd.MM.yyyy");

    public boolean accepts(PersistentDocument doc) {
        return true;
    }

    public void fillContent(PersistentDocument doc, History hist, Map content) {

        content.put("PRINT_SECOND_PAGE_BANK_MARKS",
                    DocumentHistoryUtils.getBooleanSystemProperty(PRINT_SECOND_PAGE_BANK_MARKS_KEY, false));

        content.put("PRINT_BANK_EMPLOYEE_MARK_DATE",
                    DocumentHistoryUtils.getBooleanSystemProperty(PRINT_BANK_EMPLOYEE_MARK_DATE_KEY, false));

        content.put("EXTRA_INFORMATION",
                    DocumentHistoryUtils.getBooleanSystemProperty(EXTRA_INFORMATION_KEY, false));

        content.put("PRINT_SIGN",
                    DocumentHistoryUtils.getBooleanSystemProperty(PRINT_SIGN_KEY, false));

        final String printEmptyRow =
                DocumentHistoryUtils.getSystemPropertyOrDefault(PRINT_EMPTY_ROW_KEY, ALWAYS_VALUE);
        content.put("PRINT_EMPTY_ROW", printEmptyRow);

        Object[] docContent = doc.getContent();

        Date currentDate = (Date) docContent[0];
        // The edge strings are constants in the expected format; if a parse failed, the flags not
        // yet stored would be left out of the content.
        try {
            Date oldEdge = DATE_FORMAT_DMY.parse("01.11.2006");
            // True only for a non-null document date strictly after the edge; a null date gives
            // false.
            content.put("PRINT_DATE_OLD_STYLE", currentDate != null && currentDate.after(oldEdge));

            HistoryRecord readyStatusRec = DocumentHistoryUtils.findStatusRecord(hist, DocumentStatus.READY);
            Date registryEdge = DATE_FORMAT_DMY.parse("22.02.2015");
            Date readyStatusDate = readyStatusRec == null ? null : readyStatusRec.getActionTime();
            // True when no READY time is recorded or it is strictly after the edge, so documents
            // never marked READY still print the registry date.
            content.put("PRINT_REGISTRY_DATE", readyStatusDate == null || readyStatusDate.after(registryEdge));
        } catch (ParseException e) {}

    }

}
