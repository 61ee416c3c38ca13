package com.melrinia.imp.core.source;

import com.melrinia.imp.core.content.InfTopic;
import com.melrinia.imp.core.document.ImportDocument;

/**
 * Address lookup that reads the named full and short fields of the document.
 */
public interface ICladdrSource {
    /**
     * Найти адрес в справочнике по полям документа.
     */
    InfTopic getAddress(ImportDocument importDocument, String fieldName, String fieldNameShort);
}
