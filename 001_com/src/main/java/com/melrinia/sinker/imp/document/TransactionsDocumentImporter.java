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
    // The primary document is fetched before the base save, so its later changes cannot affect the
    // attachment.
    try {
      String docId = importDocument.get("PRIMARY_DOC_ID");
      PersistentDocument primaryDoc = prepareHelper.getClientDao().findDocument(docId);
      long importDocId = super.saveDocument(content, importDocument, contentType);
      // A null primary document, for example a missing PRIMARY_DOC_ID, throws only here, after the
      // document is already saved.
      byte[] data = ContentConverter.mapToBytes(primaryDoc.getType(),
          ContentConverter.toObjectMap(primaryDoc));
      DocumentHandler.saveAttach(prepareHelper.getClientDao(), importDocId, primaryDoc.getType(),
          "budget_expense_list", data, false);
      return importDocId;
    } catch (IOException ex) {
      throw new ImportCoreException("Ошибка при сохранении вложения", ex);
    }
  }
}
