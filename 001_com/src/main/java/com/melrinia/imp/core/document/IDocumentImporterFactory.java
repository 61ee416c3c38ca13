package com.melrinia.imp.core.document;

import com.melrinia.imp.core.objects.ImportSession;

/**
 * Фабрика для создания обработчиков импорта документов.
 */
public interface IDocumentImporterFactory {

    /**
     * Создает обработчик импорта документов для данной сессии импорта.
     *
     * @param session импортная сессия
     * @return обработчик импорта документов
     */
    IDocumentImporter createDocumentImporter(ImportSession session);
}
