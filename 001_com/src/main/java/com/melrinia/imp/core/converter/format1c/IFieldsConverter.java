/*
 * Converts one document with 1C field names into a new document with BNF field names.
 */
package com.melrinia.imp.core.converter.format1c;

import com.melrinia.imp.core.document.ImportDocument;

public interface IFieldsConverter {

    ImportDocument toBNF(ImportDocument src);
}
