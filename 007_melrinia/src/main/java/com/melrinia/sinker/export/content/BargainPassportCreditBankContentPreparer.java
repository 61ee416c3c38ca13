/*
 * Copies print settings for the credit passport form from system properties into the print map,
 * then adds two date-based flags. The four boolean settings default to false and the empty-row
 * mode defaults to "always". Both flags compare a date against a fixed cutoff: the first content
 * value for PRINT_DATE_OLD_STYLE, and the action time of the READY record from
 * DocumentHistoryUtils.findStatusRecord for PRINT_REGISTRY_DATE.
 */
package com.melrinia.sinker.export.content;

import com.melrinia.ui.DocumentStatus;
import com.melrinia.ui.DocumentHistoryUtils;
import com.melrinia.sinker.core.PersistentDocument;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class BargainPassportCreditBankContentPreparer implements IBankDataContentPreparer {
  private static final String SECOND_PAGE_BANK_MARKS_FLAG = "documents.bargain_passport_credit.print_second_page_bank_marks";
  private static final String EMPLOYEE_MARK_DATE_FLAG = "documents.bargain_passport_credit.print_bank_employee_mark_date";
  private static final String EXTRA_INFORMATION_FLAG = "documents.bargain_passport_credit.extra_information";
  private static final String PRINT_SIGN_FLAG = "documents.deal_passport.print_sign";
  private static final String PRINT_EMPTY_ROW_FLAG = "documents.deal_passport.print_empty_row";

  private static final String ALWAYS_MODE = "always";

  public boolean accepts(PersistentDocument document) {
    return true;
  }

  @SuppressWarnings("unchecked")
public void fillContent(PersistentDocument document, History history, Map printData) {
    printData.put("PRINT_SECOND_PAGE_BANK_MARKS", DocumentHistoryUtils.getBooleanSystemProperty(SECOND_PAGE_BANK_MARKS_FLAG, false));
    printData.put("PRINT_BANK_EMPLOYEE_MARK_DATE", DocumentHistoryUtils.getBooleanSystemProperty(EMPLOYEE_MARK_DATE_FLAG, false));
    printData.put("EXTRA_INFORMATION", DocumentHistoryUtils.getBooleanSystemProperty(EXTRA_INFORMATION_FLAG, false));
    printData.put("PRINT_SIGN", DocumentHistoryUtils.getBooleanSystemProperty(PRINT_SIGN_FLAG, false));
    // Unlike the flags above, this is a text mode, not a boolean, so the template receives the raw
    // property value.
    printData.put("PRINT_EMPTY_ROW", DocumentHistoryUtils.getSystemPropertyOrDefault(PRINT_EMPTY_ROW_FLAG, ALWAYS_MODE));

    // The content array must have a first element that is a Date or null, or this cast fails.
    Date date = (Date) document.getContent()[0];
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    try {
      // A null date gives false. Date.after is strict, so a date equal to the cutoff also gives
      // false.
      boolean wasCreated = date != null && date.after(dateFormat.parse("01.11.2006"));
      printData.put("PRINT_DATE_OLD_STYLE", wasCreated);
    
      HistoryRecord lastReadyRecord = DocumentHistoryUtils.findStatusRecord(history, DocumentStatus.READY);
      Date readyDate = lastReadyRecord == null ? null : lastReadyRecord.getActionTime();
      // With no READY record the flag is true, so the registry date prints unless the document
      // became ready on or before the cutoff.
      boolean printRegistryDate = readyDate == null || readyDate.after(dateFormat.parse("22.02.2015"));
      printData.put("PRINT_REGISTRY_DATE", printRegistryDate);
    } catch (ParseException e) {
    }
    
    
  }

}
