/*
 * Holds four strings describing a report document: type, entity name, form name and an optional
 * recall form name, all fixed at construction and exposed through getters.
 */
package com.melrinia.ui;

public class JasperDocumentInfo {
    private String docType;
    private String entityName;
    private String formName;
    private String recallFormName;

    public JasperDocumentInfo(String docType, String entityName, String formName) {
        // The three-argument form leaves the recall form name null.
        this(docType, entityName, formName, null);
    }

    public JasperDocumentInfo(String docType, String entityName, String formName, String recallFormName) {
        this.docType = docType;
        this.entityName = entityName;
        this.formName = formName;
        this.recallFormName = recallFormName;
    }

    public String getDocType() {
        return docType;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getFormName() {
        return formName;
    }

    public String getRecallFormName() {
        return recallFormName;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("JasperDocumentInfo");
        sb.append("{docType='").append(docType).append('\'');
        sb.append(", entityName='").append(entityName).append('\'');
        sb.append(", formName='").append(formName).append('\'');
        // A null recall form name prints as the placeholder text, while other null fields print as
        // null.
        sb.append(", recallFormName='").append(recallFormName==null? "<отсутствует>": recallFormName).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
