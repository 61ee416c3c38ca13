package com.melrinia.imp.core.source;

import com.melrinia.imp.core.document.ImportDocument;

/**
 * Short text descriptions of references and documents.
 */
public interface ISubjectSource {
    /**
     * Получить короткое описание справочной записи.
     *
     * @param subjNum  код предмета
     * @param document документ
     */
    String makeShortRefInfo(String subjNum, ImportDocument document);

    /**
     * Получить короткое описание документа.
     *
     * @param shortDocInfo тип короткого описания
     * @param document     документ
     */
    String makeShortDocInfo(String shortDocInfo, ImportDocument document);
}
