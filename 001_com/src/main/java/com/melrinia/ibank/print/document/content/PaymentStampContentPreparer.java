/*
 * Sets the bank acceptance date and stamp for a payment document from its status history. The
 * acceptance status comes from a system property, and that status is looked up in the latest
 * history cycle to find the date. For the ready, on-execution, accepted and suspect states, the
 * document's current status is compared with the acceptance status to choose between the
 * sent-to-bank stamp and the accepted stamp. A stamp date is attached only with the accepted
 * stamp.
 */
package com.melrinia.ibank.print.document.content;

import static com.melrinia.ibank.print.components.StampStatus.ACCEPTED;
import static com.melrinia.ibank.print.components.StampStatus.SENT_TO_BANK;
import static com.melrinia.ibank.print.document.data.InfStatus.ST_ACCEPTED;
import static com.melrinia.ibank.print.document.data.InfStatus.ST_ON_EXECUTE;
import static com.melrinia.ibank.print.document.data.InfStatus.ST_READY;
import static com.melrinia.ibank.print.document.data.InfStatus.ST_SUSPECT;

import com.melrinia.ibank.print.DateExportUtils;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfHistory;
import com.melrinia.ibank.print.document.data.InfHistoryRecord;
import com.melrinia.ibank.print.document.data.InfStatus;

import java.util.Map;

public class PaymentStampContentPreparer implements IBankDataContentPreparer {

  @Override
  public boolean isNeededToPrepare(IExportService exportService, InfExportDocument doc) {
    return true;
  }

  @Override
  public void prepareContent(IExportService exportService, InfExportDocument doc, Map<String, Object> userData) {
    // The acceptance status is read from the property, with ST_READY passed as the second
    // argument.
    InfStatus toBankAcceptanceState = exportService.getStatusByProperty(
        "documents.payment.bank_acceptance_state", ST_READY);
    InfHistory history = doc.getHistory();
    String date;
    // For bank employees the date may instead come from a suspect record; see
    // getBankEmployerAcceptanceDate.
    if (exportService.isBankEmployer()) {
      date = getBankEmployerAcceptanceDate(history, toBankAcceptanceState);
    } else {
      date = getAcceptanceDate(history, toBankAcceptanceState);
    }
    userData.put("PAYMENT_BANK_ACCEPTANCE_DATA", date);
    InfStatus documentState = doc.getStateCode();
    // In other states neither the stamp nor STAMP_DATE is set, though the acceptance date is still
    // stored.
    if (InfStatus.oneOf(documentState, ST_READY, ST_ON_EXECUTE, ST_ACCEPTED, ST_SUSPECT)) {
      boolean isPaymentAcceptedByBank;
      if (documentState == ST_SUSPECT) {
        /*
        Если документ в данный момент на подозрении (для сотрудников банка - на подозрении на стороне банка)
        и не совсем понятно, был ли он принят банком, то штамп выбирается по настроенному статусу принятия.
        Если статусом принятия банком является "ST_READY", то штамп "Документ принят банковской системой"
        не ставится.
         */
        isPaymentAcceptedByBank = (toBankAcceptanceState != ST_READY);
      } else {
        /*
        Если статус документа ещё не достиг статуса принятия банком,
        то ставится штамп об отправке документа в банк
         */
        isPaymentAcceptedByBank =  (documentState.intValue() < toBankAcceptanceState.intValue());
      }

      userData.put("PAYMENT_BANK_ACCEPTANCE_STAMP", isPaymentAcceptedByBank ? SENT_TO_BANK : ACCEPTED);

      // The date is stamped only alongside the accepted stamp and only when a matching history
      // record was found.
      if (date != null && !isPaymentAcceptedByBank) {
        userData.put("STAMP_DATE", date);
      }
    }
  }

  private String getBankEmployerAcceptanceDate(InfHistory history, InfStatus toBankAcceptanceState) {
    // When acceptance is configured as ST_READY and the last cycle holds a change to ST_SUSPECT,
    // the employee sees the date of that suspect change instead.
    if (toBankAcceptanceState == ST_READY && history.getStateChangeRecordInLastCycle(ST_SUSPECT) != null) {
      toBankAcceptanceState = ST_SUSPECT;
    }
    return getAcceptanceDate(history, toBankAcceptanceState);
  }

  private String getAcceptanceDate(InfHistory history, InfStatus toBankAcceptanceState) {
    InfHistoryRecord dateRecord = history.getStateChangeRecordInLastCycle(toBankAcceptanceState);
    String date = null;
    // With no matching record the date stays null, so PAYMENT_BANK_ACCEPTANCE_DATA is stored as
    // null and no STAMP_DATE follows.
    if (dateRecord != null) {
      date = DateExportUtils.formatDate(dateRecord.getActionTime());
    }
    return date;
  }
}
