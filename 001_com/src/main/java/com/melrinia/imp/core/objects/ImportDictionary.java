/*
 * Looks up, by document type, the file item that holds a dictionary; the map passed in is kept as
 * given, not copied, and an unknown type yields null.
 */
package com.melrinia.imp.core.objects;

import java.io.Serializable;
import java.util.Map;

public class ImportDictionary implements Serializable {

    private final Map<String, ImportFileItem> docTypes2FileName;

    public ImportDictionary(Map<String, ImportFileItem> docTypes2FileName) {
        this.docTypes2FileName = docTypes2FileName;
    }

    public ImportFileItem getDictionary(String docType) {
        ImportFileItem dictionary = docTypes2FileName.get(docType);
        if (dictionary != null) {
            return dictionary;
        }
        return null;
    }
}
