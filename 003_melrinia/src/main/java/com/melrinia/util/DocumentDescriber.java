package com.melrinia.util;

import com.melrinia.document.DocumentData;
import com.melrinia.sinker.core.PersistentDocument;

/**
 * Текст о документе для отчета синхронизации: сообщение по ключу с описанием типа, номером и
 * датой документа.
 */
class DocumentDescriber {

    DocumentDescriber(ServerResponseProcessor processor) {
    }

    String describe(PersistentDocument doc, String messageKey) {
        // Ответ может относиться к объекту, который не является документом
        if (doc == null) {
            return Messages.getMessage(messageKey, new Object[] { "?", "", "" });
        }
        DocumentData data = DocumentTypes.createDocumentData(doc.getType(), doc.getContent());
        return Messages.getMessage(messageKey, new Object[] { data.getDescription(),
                data.getStringField("NUM_DOC"), data.getStringField("DATE_DOC") });
    }
}
