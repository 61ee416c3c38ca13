/*
 * Immutable description of one document to export: its id, type, recall flag, optional client id
 * and filter id. Each shorter constructor delegates to the five-argument one and fills absent
 * values with null.
 */
package com.melrinia.ibank.print;

import java.util.Map;

public class ExportRequest {

    public static final String RECALL_TYPE = "doc/recall";
    private final long id;
    private final String docType;
    private final boolean isRecall;
    private final Long clientId; 
    private final String filterId;
    
    /**
     * For a recall, the stored type is the recalled document's type read from variables. For
     * example, docType "doc/recall" with RECALL_DOC_TYPE "doc/payment" gives docType "doc/payment"
     * and isRecall true. Variables is read only in that case.
     */
    public ExportRequest(long id, String docType, Map<String, Object> variables, String filterId) {
        this(id, RECALL_TYPE.equals(docType) ? (String) variables.get("RECALL_DOC_TYPE") : docType,
                                            RECALL_TYPE.equals(docType), null, filterId);
    }
    
    /**
     * Максимально простой конструктор
     */
    public ExportRequest(long id, String docType, boolean isRecall) {
        this(id, docType, isRecall, null, null);
    }

    public ExportRequest(long id, String docType, boolean isRecall, Long clientId) {
        this(id, docType, isRecall, clientId, null);
    }
    
    public ExportRequest(long id, String docType, boolean isRecall, Long clientId, String filterId) {
        this.id = id;
        this.docType = docType;
        this.isRecall = isRecall;
        this.clientId = clientId;
        this.filterId = filterId;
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

    public Long getClientId() {
        return clientId;
    }

    public String getFilterId() {
        return filterId;
    }

}
