/*
 * Describes the outcome of importing one subject: its state, a message, the saved document id,
 * draft flag and attachment names, with nested results for its records. Results form a tree
 * through addRecord. The throwable is transient, so it is lost when the object is serialized.
 */
package com.melrinia.imp.core.objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ImportResult implements Serializable {

    private String subjectName;
    private String message;
    private ImportResultState state;
    /**
     * Defaults to an empty set, so hasAttachments answers false until setAttachments is called.
     */
    private Set<String> attachments = Collections.emptySet();
    private Long docId;
    private boolean draft;
    private List<ImportResult> records = new ArrayList<>();
    private transient Throwable throwable;

    public ImportResult(String subjectName, ImportResultState state) {
        this(subjectName, state, null);
    }

    public ImportResult(String subjectName, ImportResultState state, String message) {
        this.subjectName = subjectName;
        this.state = state;
        this.message = message;
    }

    /**
     * Only this constructor sets throwable; the other constructors leave it null.
     */
    public ImportResult(String subjectName, ImportResultState state, String message, Throwable throwable) {
        this.subjectName = subjectName;
        this.state = state;
        this.message = message;
        this.throwable = throwable;
    }

    /**
     * The copy shares the records list and attachments set with the source rather than copying
     * them, so addRecord on either shows in both; throwable is not carried over.
     */
    public ImportResult(ImportResult result) {
        this.subjectName = result.subjectName;
        this.message = result.message;
        this.state = result.state;
        this.docId = result.docId;
        this.attachments = result.attachments;
        this.draft = result.draft;
        this.records = result.records;
    }

    public void addRecord(ImportResult record) {
        records.add(record);
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Returns the live list, so callers can add nested results to it directly.
     */
    public List<ImportResult> getRecords() {
        return records;
    }

    public ImportResultState getState() {
        return state;
    }

    public void setState(ImportResultState state) {
        this.state = state;
    }

    public Long getDocId() {
        return docId;
    }

    public void setDocId(Long docId) {
        this.docId = docId;
    }

    public boolean hasAttachments() {
        return !attachments.isEmpty();
    }

    public Set<String> getAttachments() {
        return attachments;
    }

    public void setAttachments(Set<String> attachments) {
        this.attachments = attachments;
    }

    public boolean isDraft() {
        return draft;
    }

    public void setDraft(boolean draft) {
        this.draft = draft;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    @Override
    public String toString() {
        // Records and throwable are left out of the text.
        return "ImportResult{" +
            "subjectName='" + subjectName + '\'' +
            ", message='" + message + '\'' +
            ", state='" + state + '\'' +
            ", attachments='" + attachments + '\'' +
            ", docId='" + docId + '\'' +
            ", draft='" + draft + '\'' +
            '}';
    }
}
