package com.melrinia.util;

import com.melrinia.document.DocumentData;

import java.util.Hashtable;

/**
 * Реестр описаний типов документов и справочников: шаблоны DocumentData по имени типа
 * (атрибут "type" элемента &lt;document&gt;).
 */
public final class DocumentTypes {
    private static final Hashtable types = new Hashtable();

    private DocumentTypes() {}

    /** Registers the definition under its type name; a later definition of the same type replaces it. */
    public static void register(XmlElement definition) {
        DocumentData template = new DocumentData(definition, "Cp1251");
        types.put(template.getType(), template);
    }
}
