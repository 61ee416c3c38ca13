/*
 * Mutable payload for saving a document: content map, optional existing id, pattern flag, comment,
 * observer addresses, linked document, attachment and draft id. The docId decides whether the
 * request counts as new. When no content type is set, the pattern flag supplies one, so callers
 * never see a null type.
 */
package com.melrinia.sinker.services.impl.document.model;

import com.melrinia.sinker.core.document.ContentType;
import com.melrinia.sinker.services.impl.document.ObserveAddress;

import java.util.List;
import java.util.Map;

public class SaveDocumentRequest {
    private Map<String, Object> content;
    private String docId;
    private boolean pattern;
    private ContentType contentType;
    private String clientComment;
    private List<ObserveAddress> observeAddresses;
    private LinkedDocumentInfo linkedDocument;
    private SaveAttachRequest attachment;
    /**
     * Boxed Long, so a request without a draft leaves this null.
     */
    private Long draftId;

    /**
     * Only a null docId counts as new; any non-null id, even a blank string, makes this return
     * false.
     */
    public boolean isNewDoc() {
        if (docId == null) {
            return true;
        }
        return false;
    }

    public Map<String, Object> getContent() {
        return content;
    }

    public void setContent(Map<String, Object> content) {
        this.content = content;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public boolean isPattern() {
        return pattern;
    }

    public void setPattern(boolean pattern) {
        this.pattern = pattern;
    }

    /**
     * An explicitly set content type wins. Otherwise pattern true gives PATTERN and false gives
     * DOCUMENT, so this getter never returns null.
     */
    public ContentType getContentType() {
        if (contentType == null) {
            if (isPattern()) {
                return ContentType.PATTERN;
            } else {
                return ContentType.DOCUMENT;
            }
        }

        return contentType;
    }

    /**
     * Passing null brings back the default that getContentType derives from the pattern flag.
     */
    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public String getClientComment() {
        return clientComment;
    }

    public void setClientComment(String clientComment) {
        this.clientComment = clientComment;
    }

    public List<ObserveAddress> getObserveAddresses() {
        return observeAddresses;
    }

    public void setObserveAddresses(List<ObserveAddress> observeAddresses) {
        this.observeAddresses = observeAddresses;
    }

    public LinkedDocumentInfo getLinkedDocument() {
        return linkedDocument;
    }

    public void setLinkedDocument(LinkedDocumentInfo linkedDocument) {
        this.linkedDocument = linkedDocument;
    }

    public SaveAttachRequest getAttachment() {
        return attachment;
    }

    public void setAttachment(SaveAttachRequest attachment) {
        this.attachment = attachment;
    }

    public Long getDraftId() {
        return draftId;
    }

    public void setDraftId(Long draftId) {
        this.draftId = draftId;
    }
}
