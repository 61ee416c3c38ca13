/*
 * Saves an imported document and stores the serialized content of its referenced primary document
 * as an attachment named budget_expense_list. The primary document is found by PRIMARY_DOC_ID
 * before saving, so a missing one stops the import before anything is stored.
 */
package com.melrinia.sinker.imp.document;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.objects.ImportSession;
import com.melrinia.pc_banking.engine.DocumentHandler;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.ContentType;
import com.melrinia.sinker.imp.content.DocumentContentPrepareHelper;

import java.io.IOException;

/**
 * Загрузка документов с сохранением первичного документа во вложение.
 */
class TransactionsDocumentImporter extends BaseDocumentImporter {

  TransactionsDocumentImporter(ImportSession importSession, DocumentContentPrepareHelper prepareHelper) {
    super(importSession, prepareHelper);
  }

  @Override
  protected long saveDocument(TypedContent content, ImportDocument importDocument, ContentType contentType)
      throws Exception {
    try {
      String docId = importDocument.get("PRIMARY_DOC_ID");
      PersistentDocument primaryDoc = prepareHelper.getClientDao().findDocument(docId);
      // A null primary document, for example a missing PRIMARY_DOC_ID, is rejected before the
      // document is saved.
      if (primaryDoc == null) {
        throw new IOException("Первичный документ не найден: " + docId);
      }
      // The attachment is keyed by the new document's id, so it can only be written after the base
      // save.
      long importDocId = super.saveDocument(content, importDocument, contentType);
      // The primary document is converted to an object map and serialized according to its own
      // type.
      byte[] data = ContentConverter.mapToBytes(primaryDoc.getType(),
          ContentConverter.toObjectMap(primaryDoc));
      DocumentHandler.saveAttach(prepareHelper.getClientDao(), importDocId, primaryDoc.getType(),
          "budget_expense_list", data, false);
      return importDocId;
    } catch (IOException ex) {
      // The IOException for a missing primary document, and any other IOException raised in the
      // block, becomes an ImportCoreException with the original as its cause.
      throw new ImportCoreException("Ошибка при сохранении вложения", ex);
    }
  }
}
