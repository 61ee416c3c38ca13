/*
 * Adds fields shared by bank-side print forms: the IN_CATALOG date, the reject date and reason,
 * client and bank comments, and the external document id. Dates use dd.MM.yyyy. Each optional key
 * is written only when its source is present.
 */
package com.melrinia.sinker.export.content;

import com.melrinia.ui.DocumentStatus;
import com.melrinia.ui.StringUtils;
import com.melrinia.ui.DocumentHistoryUtils;
import com.melrinia.sinker.core.PersistentDocument;

import java.text.SimpleDateFormat;
import java.util.Map;

public class BaseContentPreparer implements IBankDataContentPreparer {

  public boolean accepts(PersistentDocument document) {
    return true;
  }

  public void fillContent(PersistentDocument document, History history, Map printData) {
    SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
    DocumentStatus status = DocumentStatus.valueOf(document.getStatus());

    // Without an IN_CATALOG record in the history, IN_ACC9092_DATE is left out of the map.
    HistoryRecord inCatalogRecord = DocumentHistoryUtils.findStatusRecord(history, DocumentStatus.IN_CATALOG);
    if (inCatalogRecord != null) {
      printData.put("IN_ACC9092_DATE", format.format(inCatalogRecord.getActionTime()));
    }

    // Only a document whose current status is REJECTED gets reject fields. Its history must then
    // hold a REJECTED record, because the action time is read without a null check.
    if (status == DocumentStatus.REJECTED) {
      HistoryRecord rejectedRecord = DocumentHistoryUtils.findStatusRecord(history, DocumentStatus.REJECTED);
      printData.put("DOCUMENT_REJECT_DATE", format.format(rejectedRecord.getActionTime()));
      printData.put("DOCUMENT_REJECT_REASON", rejectedRecord.getMotive());
    }

    // Null or empty comment attributes add no key, so the template sees the comment keys only when
    // text exists.
    String clientComment = document.getAttribule("CC");
    if (StringUtils.isNotEmpty(clientComment)) {
      printData.put("CLIENT_COMMENTS", clientComment);
    }

    String bankComment = document.getAttribule("C");
    if (StringUtils.isNotEmpty(bankComment)) {
      printData.put("BANK_COMMENTS", bankComment);
    }

    // DOC_ID is always written, even when the external id is null.
    printData.put("DOC_ID", document.getExternalID());
  }
}
