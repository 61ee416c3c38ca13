/*
 * Carries the flat list of document field maps; callers add directly to the list the getter
 * returns.
 */
package com.melrinia.sinker.services.impl.document;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DocumentListResponse {

    private List<Map<String, Object>> documentList = new ArrayList<Map<String, Object>>();

    public List<Map<String, Object>> getDocumentList() {
        return documentList;
    }

}
