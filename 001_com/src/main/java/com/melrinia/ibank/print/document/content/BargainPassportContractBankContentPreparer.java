/*
 * Builds the print model for a contract bargain passport. It copies four on/off switches and an
 * empty-row mode from system properties, then adds two flags based on dates. One compares the
 * document date with 01.11.2006. The other compares the time the document entered the ready state
 * with 22.02.2015. The class has no state, so any instance can be reused for any document.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfHistoryRecord;
import com.melrinia.ibank.print.document.data.InfStatus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class BargainPassportContractBankContentPreparer implements IBankDataContentPreparer {

    /**
     * The last two keys (print_sign, print_empty_row) sit under documents.deal_passport rather
     * than this document's own prefix. The credit bank preparer reads the same two keys, so
     * changing either setting affects both forms.
     */
    private static final String PRINT_SECOND_PAGE_BANK_MARKS = "documents.bargain_passport_contract.print_second_page_bank_marks";
    private static final String PRINT_BANK_EMPLOYEE_MARK_DATE = "documents.bargain_passport_contract.print_bank_employee_mark_date";
    private static final String PRINT_PAGES_COUNT = "documents.bargain_passport_contract.extra_information";
    private static final String PRINT_SIGN = "documents.deal_passport.print_sign";
    private static final String PRINT_EMPTY_ROW = "documents.deal_passport.print_empty_row";
    private static final String PRINT_EMPTY_ROW_DEFAULT = "always";

    @Override
    public boolean isNeededToPrepare(IExportService service, InfExportDocument doc) {
        // Returns true unconditionally, so this preparer runs for every document it is registered
        // for.
        return true;
    }

    @Override
    public void prepareContent(IExportService service, InfExportDocument doc, Map<String, Object> model) {
        model.put("PRINT_SECOND_PAGE_BANK_MARKS", service.getBooleanSystemProperty(PRINT_SECOND_PAGE_BANK_MARKS, false));
        model.put("PRINT_BANK_EMPLOYEE_MARK_DATE", service.getBooleanSystemProperty(PRINT_BANK_EMPLOYEE_MARK_DATE, false));
        model.put("EXTRA_INFORMATION", service.getBooleanSystemProperty(PRINT_PAGES_COUNT, false));
        model.put("PRINT_SIGN", service.getBooleanSystemProperty(PRINT_SIGN, false));
        model.put("PRINT_EMPTY_ROW", service.getSystemProperty(PRINT_EMPTY_ROW, PRINT_EMPTY_ROW_DEFAULT));
        final Date docDate = (Date) doc.get("DATE_DOC");
        try {
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
            // The comparison is strict and a missing date gives false. For example, DATE_DOC of
            // 02.11.2006 gives true, while 01.11.2006 itself or null gives false.
            model.put("PRINT_DATE_OLD_STYLE", docDate != null && docDate.after(simpleDateFormat.parse("01.11.2006")));
            InfHistoryRecord readyRecord = doc.getHistory().getStateChangeRecord(InfStatus.ST_READY);
            Date readyDate = (readyRecord == null) ? null : readyRecord.getActionTime();
            // Null is handled the opposite way here: with no ready record the flag is true, as it
            // is for a ready time after 22.02.2015. Only a ready time on or before that moment
            // gives false. If a parse failed, neither date flag would be put, but both literals
            // match the dd.MM.yyyy pattern.
            model.put("PRINT_REGISTRY_DATE", readyDate == null || readyDate.after(simpleDateFormat.parse("22.02.2015")));
        } catch (ParseException e) {
            //nothing to do
        }
    }
}
