package com.melrinia.imp.core.source;

import com.melrinia.imp.core.document.DocumentFilter;
import com.melrinia.imp.core.document.ImportDocument;

import java.util.List;

/**
 * Document creation, loading and helpers for the import.
 */
public interface IDocumentSource {
    /**
     * Создать шаблон документа заданного типа.
     *
     * @param docType тип документа
     */
    ImportDocument createTemplate(String docType);

    /**
     * Получить документы по фильтру {@link DocumentFilter}
     */
    List<ImportDocument> loadDocuments(DocumentFilter documentFilter);

    /**
     * Сформировать ссылку на документ.
     *
     * @param docType тип документа
     * @param docDate дата документа
     * @param docNum  номер документа
     */
    String getDocLinkId(String docType, long docDate, String docNum);

    /**
     * Транслитерировать текст в соответствии с ICAO 9303.
     */
    String transliterateByIcao9303(String fullName);
}
