/*
 * Document list request that also names the document types the returned list must contain.
 */
package com.melrinia.sinker.services.impl.document.model;

import com.melrinia.sinker.services.impl.document.DocumentListRequest;
import com.melrinia.sinker.services.rest.validation.NotEmpty;

import java.util.List;

public class MultiDocumentListRequest extends DocumentListRequest {

    /**
     * The NotEmpty check reports this message when the requested document types are missing.
     */
    @NotEmpty(message = "Отсутствуют типы документов, которые должны вернуться в списке")
    private List<String> docTypes;

    public List<String> getDocTypes() {
        return docTypes;
    }
}
