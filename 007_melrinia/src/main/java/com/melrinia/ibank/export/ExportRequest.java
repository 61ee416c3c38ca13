/*
 * Holds the id and document type of one export request, with a flag for recalls.
 */
package com.melrinia.ibank.export;

import java.util.Map;

public class ExportRequest {

    public static final String RECALL_TYPE = "doc/recall";

    private final long id;

    private final String docType;

    private final boolean isRecall;

    public ExportRequest(long id, String docType, Map parameters) {
        // For a recall, the type comes from RECALL_DOC_TYPE in parameters: docType "doc/recall"
        // with RECALL_DOC_TYPE "payment" gives type "payment" and isRecall true.
        this(id, RECALL_TYPE.equals(docType) ? (String) parameters.get("RECALL_DOC_TYPE") : docType, RECALL_TYPE.equals(docType));
    }

    public ExportRequest(long id, String docType, boolean isRecall) {
        this.id = id;
        this.docType = docType;
        this.isRecall = isRecall;
    }

    public long getId() {
        return id;
    }

    public String getDocType() {
        return docType;
    }

    public boolean isRecall() {
        return isRecall;
    }

}
