/*
 * Supplies the payment request hooks of AbstractSyncDocumentImporter, matching documents by
 * recipient account. loadAccounts picks the accounts, loadDocuments reads the requests for one
 * account and date range from the document source, and makeKey builds a key from number, date,
 * recipient BIC and recipient account. findDocument looks up a stored request by those same four
 * fields. One status list restricts both reading and lookup to new and rejected requests, local or
 * not.
 */
package com.melrinia.sinker.imp.document;

import com.melrinia.imp.core.content.InfAccount;
import com.melrinia.imp.core.content.InfAccountFilter;
import com.melrinia.imp.core.document.DocumentFilter;
import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.objects.ImportSession;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.imp.content.DocumentContentPrepareHelper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Загрузчик документов Платежное требование.
 */
class PaymentRequestSyncDocumentImporter extends AbstractSyncDocumentImporter {

  /**
   * Only the four fields that makeKey and findDocument read are requested from the source.
   */
  private static final List<String> DOCUMENT_FIELDS = Arrays.asList("DATE_DOC", "NUM_DOC", "RCPT_ACCOUNT", "RCPT_BANK_BIC");

  /**
   * Shared by loadDocuments and findDocument, so the source and the stored documents are filtered
   * by the same statuses.
   */
  private static final int[] SEARCH_STATUSES = new int[] {
          Status.NEW.intValue(),
          Status.REJECTED.intValue(),
          Status.NEW_LOCAL.intValue(),
          Status.REJECTED_LOCAL.intValue()
  };

  PaymentRequestSyncDocumentImporter(ImportSession importSession, DocumentContentPrepareHelper prepareHelper) {
    super(importSession, prepareHelper);
  }

  @Override
  protected List<ImportDocument> loadDocuments(Date startDate, Date endDate, InfAccount account) {
    DocumentFilter filter = new DocumentFilter("doc/payment_request", SEARCH_STATUSES);
    filter.setBeginDate(startDate);
    filter.setEndDate(endDate);
    Map<String, Object> additionalFilters = new LinkedHashMap<>();
    // Filtering is by the recipient's account and BIC, not the payer's.
    additionalFilters.put("RCPT_ACCOUNT", account.getAccount());
    additionalFilters.put("RCPT_BANK_BIC", account.getBic());
    filter.setAdditionalFilters(additionalFilters);
    filter.setSelectFields(DOCUMENT_FIELDS);
    return prepareHelper.getDocumentSource().loadDocuments(filter);
  }

  @Override
  protected PersistentDocument findDocument(ImportDocument importDoc) {
    try {
      // DATE_DOC must be day.month.year with a four-digit year. A parse failure, or a missing or
      // non-numeric NUM_DOC, ends in the ImportCoreException below.
      SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
      Date date = dateFormat.parse(importDoc.get("DATE_DOC"));
      Long numDoc = Long.valueOf(importDoc.get("NUM_DOC"));
      String rcptAcct = importDoc.get("RCPT_ACCOUNT");
      String rcptBankBic = importDoc.get("RCPT_BANK_BIC");
      // listPaymentRequest takes boxed Integer values, so the int constants are copied element by
      // element.
      Integer[] statuses = new Integer[SEARCH_STATUSES.length];
      for (int i = 0; i < statuses.length; i++)
        statuses[i] = SEARCH_STATUSES[i];
      List<PersistentDocument> docs = prepareHelper.getClientDao()
          .listPaymentRequest(importSession.getDocType(), statuses, date, numDoc, rcptAcct, rcptBankBic);
      PersistentDocument doc = null;
      // When several stored requests match, the first one in the returned list is used, and an
      // empty list yields null.
      if (!docs.isEmpty())
        doc = docs.get(0);
      return doc;
    } catch (Exception ex) {
      throw new ImportCoreException("Ошибка при загрузке списка документов");
    }
  }

  @Override
  protected List<InfAccount> loadAccounts() {
    InfAccountFilter filter = new InfAccountFilter()
        .addTypes(0, 6);
    return prepareHelper.getAccountSource().getAccounts(filter);
  }

  @Override
  protected DocumentKey makeKey(Map<String, String> meta) {
    // The key uses the same four fields as findDocument, with DATE_DOC kept as the unparsed
    // string.
    DocumentKey key = new DocumentKey();
    key.setNumDoc(meta.get("NUM_DOC"));
    key.setDateDoc(meta.get("DATE_DOC"));
    key.setBic(meta.get("RCPT_BANK_BIC"));
    key.setAccount(meta.get("RCPT_ACCOUNT"));
    return key;
  }
}
