/*
 * Contract for a handler that prepares an import document's content, given the document and a
 * result object.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.objects.ImportResult;

public interface IContentPrepareHandler {

    void prepareContent(ImportDocument document, ImportResult result);

}
