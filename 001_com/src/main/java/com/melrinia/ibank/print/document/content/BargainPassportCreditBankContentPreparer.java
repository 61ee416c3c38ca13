/*
 * Builds the print model for a credit bargain passport in the same way as the contract variant,
 * but reads its own documents.bargain_passport_credit.* keys for the first three switches. It also
 * adds PRINT_DATE_OLD_STYLE from the document date and PRINT_REGISTRY_DATE from the ready-state
 * time.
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

public class BargainPassportCreditBankContentPreparer implements IBankDataContentPreparer {

    private static final String PRINT_SECOND_PAGE_BANK_MARKS = "documents.bargain_passport_credit.print_second_page_bank_marks";
    private static final String PRINT_BANK_EMPLOYEE_MARK_DATE = "documents.bargain_passport_credit.print_bank_employee_mark_date";
    private static final String PRINT_PAGES_COUNT = "documents.bargain_passport_credit.extra_information";
    /**
     * These two keys are shared with the contract preparer, so one setting drives both forms.
     */
    private static final String PRINT_SIGN = "documents.deal_passport.print_sign";
    private static final String PRINT_EMPTY_ROW = "documents.deal_passport.print_empty_row";
    private static final String PRINT_EMPTY_ROW_DEFAULT = "always";

    @Override
    public boolean isNeededToPrepare(IExportService service, InfExportDocument doc) {
        // Always true: this preparer never skips a document.
        return true;
    }

    @Override
    public void prepareContent(IExportService service, InfExportDocument doc, Map<String, Object> model) {
        model.put("PRINT_SECOND_PAGE_BANK_MARKS", service.getBooleanSystemProperty(PRINT_SECOND_PAGE_BANK_MARKS, false));
        model.put("PRINT_BANK_EMPLOYEE_MARK_DATE", service.getBooleanSystemProperty(PRINT_BANK_EMPLOYEE_MARK_DATE, false));
        model.put("EXTRA_INFORMATION", service.getBooleanSystemProperty(PRINT_PAGES_COUNT, false));
        model.put("PRINT_SIGN", service.getBooleanSystemProperty(PRINT_SIGN, false));
        model.put("PRINT_EMPTY_ROW", service.getSystemProperty(PRINT_EMPTY_ROW, PRINT_EMPTY_ROW_DEFAULT));
        Date startDate = (Date) doc.get("DATE_DOC");
        // The formatter is created per call; SimpleDateFormat instances are not thread-safe, so
        // sharing one as a static field would be unsafe.
        SimpleDateFormat SDF=new SimpleDateFormat("dd.MM.yyyy");
        try {
            // Null or a date not after 01.11.2006 gives false. For example, 15.03.2010 gives true.
            model.put("PRINT_DATE_OLD_STYLE", startDate != null && startDate.after(SDF.parse("01.11.2006")));
            InfHistoryRecord readyRecord = doc.getHistory().getStateChangeRecord(InfStatus.ST_READY);
            Date readyDate = (readyRecord == null) ? null : readyRecord.getActionTime();
            // A missing ready record counts as a recent registration and gives true. A ready time
            // of 01.01.2014 gives false.
            model.put("PRINT_REGISTRY_DATE", readyDate == null || readyDate.after(SDF.parse("22.02.2015")));
        } catch (ParseException e) {
            //nothing to do
        }
    }
}
