package com.melrinia.imp.core.document;

import com.melrinia.imp.core.objects.ImportResult;

/**
 * Интерфейс, исполняющий импорт документов. Создается на одну сессию импорта.
 */
public interface IDocumentImporter {
    /**
     * Called once, before any processDocument call in the same session.
     */
    void importSessionBegin();

    ImportResult processDocument(ImportDocument document);

    /**
     * Closes the session and returns its overall result.
     */
    ImportResult importSessionEnd();
}
