/*
 * Imports a payment document only after checking that the payer account belongs to the client and
 * that every budget item line names an existing leaf budget item. Both checks run before the base
 * save, so a rejected document is never stored. After the save, a budget expense list is built
 * from the fields it shares with the payment and dated by the planned date. That list is then
 * inserted through the client DAO and linked to the saved document by the returned id.
 */
package com.melrinia.sinker.imp.document;

import serial.CountersException;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.exception.ImportException;
import com.melrinia.imp.core.objects.ImportSession;
import com.melrinia.pc_banking.engine.BudgetItemUtils;
import com.melrinia.pc_banking.engine.DocumentHandler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.BudgetCodeSectionInfo;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.core.document.ContentType;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.imp.content.DocumentContentPrepareHelper;
import com.melrinia.sinker.imp.utils.OfflineImportUtils;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Загрузка документов для РПП.
 */
public class PaymentAppDocumentImporter extends BaseDocumentImporter {

  PaymentAppDocumentImporter(ImportSession importSession, DocumentContentPrepareHelper prepareHelper) {
    super(importSession, prepareHelper);
  }

  @Override
  protected long saveDocument(TypedContent content, ImportDocument importDocument, ContentType contentType)
      throws Exception {
    // Both checks read fields by name from this one map, which is converted from the same typed
    // content that is saved.
    Map<String, Object> contentMap = ContentConverter.convertTypedContentToMap(content);
    checkExtAccount(contentMap);
    checkPaymentApp(contentMap);
    // Validation comes first so that any ImportException from the checks stops the import before
    // anything is saved.
    long importedDocId = super.saveDocument(content, importDocument, contentType);
    ImportDocument expenseList = new ImportDocument("doc/budget_expense_list");
    // Only fields defined for the expense list are copied, so the puts below run afterwards and
    // replace any copied values for those keys.
    copyFieldValues(importDocument, expenseList);
    expenseList.put("OPER_DATE", importDocument.get("PLANNED_DATE"));
    expenseList.put("OPER_CODE", "1");
    expenseList.put("OPER_TYPE", "-1");
    TypedContent expenseListDoc = OfflineImportUtils.makeTypedContentFromContent(expenseList.getDocType(), expenseList);
    try {
      IJeevesDao clientDao = prepareHelper.getClientDao();
      Long expenseId = DocumentHandler.insertDocument(clientDao, expenseListDoc, null, null, ContentType.DOCUMENT);
      // The link needs the id from the base save and the id from the insert, which is why the
      // expense list is inserted only after the payment is saved.
      DocumentHandler.linkDocuments(clientDao, importDocument.getDocType(), importedDocId,
          expenseList.getDocType(), expenseId);
    } catch (SinkerException e) {
      // DAO failures are turned into ImportCoreException; ImportException from the checks is not
      // caught here and propagates as it is.
      throw new ImportCoreException("Ошибка при сохранении документа", e);
    }
    return importedDocId;
  }

  /**
   * The client's external account is looked up by payer BIC and payer account; a null result
   * rejects the document and names the account in the message.
   */
  private void checkExtAccount(Map<String, Object> contentMap) throws CountersException {
    IJeevesDao dao = prepareHelper.getClientDao();
    String bic = (String)contentMap.get("PAYER_BANK_BIC");
    String account = (String)contentMap.get("PAYER_ACCOUNT");
    ExtAccountsInfo extAccountsInfo = dao.findExtAccountsInfo(bic, account, null);
    if (extAccountsInfo == null)
      throw new ImportException(MessageFormat.format("Счет {0} не принадлежит клиенту", account));
  }

  private void checkPaymentApp(Map<String, Object> contentMap) throws CountersException {
    List<Map<String, String>> items = (List)contentMap.get("ITEMS");
    IJeevesDao dao = prepareHelper.getClientDao();
    // Each item is checked in a fixed order: budget name, budget id, item code, section id, item
    // lookup, then the leaf test. The first failing item aborts the whole import.
    for (Map<String, String> itemData : items) {
      String budgetName = itemData.get("ITEM_BUDGET_NAME");
      if (budgetName == null)
        throw new ImportException("Не заполнено обязательное поле \"ITEM_BUDGET_NAME\"");
      String budgetIdString = itemData.get("ITEM_BUDGET_ID");
      if (budgetIdString == null)
        throw new ImportException(MessageFormat.format("Не найден идентификатор для бюджета с наименованием \"{0}\"", budgetName));
      long budgetId = Long.parseLong(budgetIdString);
      String itemCode = itemData.get("ITEM_CODE");
      if (itemCode == null)
        throw new ImportException("Не заполнено обязательное поле \"ITEM_CODE\"");
      long sectionId = checkRecordAndGetLong(itemData, "ITEM_SECTION_ID");
      BudgetItemInfo budgetItemInfo = dao.loadBudgetItemInfo(budgetId, sectionId, itemCode);
      if (budgetItemInfo == null) {
        // When the item is missing, the section is loaded to tell an unknown section id apart from
        // an item absent from a known section. The second message shows the section's NAME.
        BudgetCodeSectionInfo sectionInfo = dao.loadBudgetCodeSection(sectionId);
        if (sectionInfo == null)
          throw new ImportException(MessageFormat.format("Не найден аналитический разрез с id \"{0}\"", sectionId));
        throw new ImportException(MessageFormat.format("Статья с кодом \"{0}\" не найдена в бюджете \"{1}\" в разрезе \"{2}\"",
            itemCode, itemData.get("ITEM_BUDGET_NAME"), sectionInfo.getValue("NAME")));
      }
      BudgetItemInfo[] itemAndChildren = BudgetItemUtils.loadItemAndChildren(dao, budgetId, itemCode, sectionId);
      // The array holds the item and its descendants, so any length above 1 means the item has
      // children and is refused. For example, an item with two children gives length 3.
      if (itemAndChildren.length > 1)
        throw new ImportException(MessageFormat.format("Статья \"{0}\" родительская", itemCode));
    }
  }

  /**
   * Returns the field as a long. A missing value reports the field as not filled, and a
   * non-numeric value such as "12a" reports it as incorrect. The ImportException thrown inside the
   * try is not a NumberFormatException, so it passes through unchanged.
   */
  private long checkRecordAndGetLong(Map<String, String> record, String docField) {
    try {
      String valueAsString = record.get(docField);
      if (valueAsString == null)
        throw new ImportException(MessageFormat.format("Не заполнено обязательное поле \"{0}\"", docField));
      return Long.parseLong(valueAsString);
    } catch (NumberFormatException ex) {
      throw new ImportException(MessageFormat.format("Некорректное значение поля \"{0}\"", docField));
    }
  }

  private void copyFieldValues(ImportDocument srcDoc, ImportDocument dstDoc) {
    ContentMeta meta = ContentConverter.getDocDef(dstDoc.getDocType());
    Set<String> dstFields = meta.keySet();
    for (String field : srcDoc.keySet()) {
      // Keys may be dotted paths, and only the part before the first dot is matched. For example,
      // "ITEMS.CODE" is copied when ITEMS is a field of the destination, and a key with no dot is
      // matched whole.
      if (dstFields.contains(field.split("\\.")[0])) {
        dstDoc.put(field, srcDoc.get(field));
      }
    }
  }
}
