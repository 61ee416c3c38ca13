/*
 * Supplies the payment hooks of AbstractSyncDocumentImporter, matching documents by payer account.
 * Accounts of types 0, 6 and 8 are loaded, and payments for each account and date range are read
 * from the document source. Both reading and lookup are restricted to new, rejected and draft
 * statuses, local or not. findDocument tolerates a missing date or number but refuses to choose
 * between several stored matches. makeKey builds its key from the same number, date, payer BIC and
 * payer account.
 */
package com.melrinia.sinker.imp.document;

import com.melrinia.imp.core.content.InfAccount;
import com.melrinia.imp.core.content.InfAccountFilter;
import com.melrinia.imp.core.document.DocumentFilter;
import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.exception.ImportException;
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

public class PaymentSyncDocumentImporter extends AbstractSyncDocumentImporter {

  /**
   * Only the fields used by makeKey and findDocument are requested.
   */
  private static final List<String> DOCUMENT_FIELDS = Arrays.asList("DATE_DOC", "NUM_DOC", "PAYER_ACCOUNT", "PAYER_BANK_BIC");

  /**
   * Unlike payment requests, drafts are included, so an existing draft with the same details can
   * be matched.
   */
  private static final int[] SEARCH_STATUSES = new int[] {
      Status.NEW.intValue(),
      Status.REJECTED.intValue(),
      Status.DRAFT.intValue(),
      Status.NEW_LOCAL.intValue(),
      Status.REJECTED_LOCAL.intValue(),
      Status.DRAFT_LOCAL.intValue()
  };

  PaymentSyncDocumentImporter(ImportSession importSession, DocumentContentPrepareHelper prepareHelper) {
    super(importSession, prepareHelper);
  }

  @Override
  protected List<ImportDocument> loadDocuments(Date startDate, Date endDate, InfAccount account) {
    DocumentFilter filter = new DocumentFilter("doc/payment", SEARCH_STATUSES);
    filter.setBeginDate(startDate);
    filter.setEndDate(endDate);
    Map<String, Object> additionalFilters = new LinkedHashMap<>();
    additionalFilters.put("PAYER_ACCOUNT", account.getAccount());
    additionalFilters.put("PAYER_BANK_BIC", account.getBic());
    filter.setAdditionalFilters(additionalFilters);
    filter.setSelectFields(DOCUMENT_FIELDS);
    return prepareHelper.getDocumentSource().loadDocuments(filter);
  }

  @Override
  protected PersistentDocument findDocument(ImportDocument importDoc) {
    try {
      SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
      // The two-argument get with a null default lets a missing date or number pass through as
      // null to listPayment instead of failing to parse.
      String datePart = importDoc.get("DATE_DOC", null);
      Date date = datePart == null ? null : dateFormat.parse(datePart);
      String numberPart = importDoc.get("NUM_DOC", null);
      Long numDoc = numberPart == null ? null : Long.valueOf(numberPart);
      String payerAcct = importDoc.get("PAYER_ACCOUNT");
      String payerBankBic = importDoc.get("PAYER_BANK_BIC");
      // listPayment takes boxed Integer values, so the int constants are copied one by one.
      Integer[] statuses = new Integer[SEARCH_STATUSES.length];
      for (int i = 0; i < statuses.length; i++)
        statuses[i] = SEARCH_STATUSES[i];
      List<PersistentDocument> docs = prepareHelper.getClientDao()
          .listPayment(importSession.getDocType(), statuses, date, numDoc, payerAcct, payerBankBic);
      if (docs.isEmpty())
        return null;
      // With two or more matches, no single document can be chosen for update, so the import
      // stops.
      if (docs.size() > 1)
        throw new ImportException("Найдено несколько документов с такими реквизитами. " +
                "Невозможно выбрать один документ для обновления");
      return docs.get(0);
    } catch (ImportException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new ImportCoreException("Ошибка при загрузке списка документов");
    }
  }

  @Override
  protected List<InfAccount> loadAccounts() {
    // Type 8 is requested in addition to the types used for payment requests.
    InfAccountFilter filter = new InfAccountFilter().addTypes(0,
        6, 8);
    return prepareHelper.getAccountSource().getAccounts(filter);
  }

  @Override
  protected DocumentKey makeKey(Map<String, String> meta) {
    // Built from the same four fields as findDocument, with DATE_DOC kept as the raw string.
    DocumentKey key = new DocumentKey();
    key.setNumDoc(meta.get("NUM_DOC"));
    key.setDateDoc(meta.get("DATE_DOC"));
    key.setBic(meta.get("PAYER_BANK_BIC"));
    key.setAccount(meta.get("PAYER_ACCOUNT"));
    return key;
  }
}
