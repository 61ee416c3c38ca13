package com.melrinia.sinker.services.impl.document;

import java.util.List;
import java.util.Map;

/**
 * Документ для страницы: реквизиты записи, подписи, банк и содержимое.
 */
public class DocumentResponse {
    private String id;
    private String extId;
    private String type;
    private String status;
    private String statusDesc;
    private int version;
    private String ownerId;
    private String comment;
    private String clientComment;
    private String recipient;
    private List<ObserveAddress> observeAddresses;
    private String stateTime;
    private boolean unread;
    private int signsCount;
    private String requiredSignsCount;
    private boolean confirmed;
    private List<DocumentSignRecordResponse> signers;
    private boolean hasBankSign;
    private boolean waitCommit;
    private String bankBic;
    private String bankName;
    private String bankAccount;
    private List<Attachment> attachments;
    private Map<String, Object> content;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setExtId(String extId) {
        this.extId = extId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStatusDesc(String statusDesc) {
        this.statusDesc = statusDesc;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setClientComment(String clientComment) {
        this.clientComment = clientComment;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public List<ObserveAddress> getObserveAddresses() {
        return observeAddresses;
    }

    public void setObserveAddresses(List<ObserveAddress> observeAddresses) {
        this.observeAddresses = observeAddresses;
    }

    public void setStateTime(String stateTime) {
        this.stateTime = stateTime;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public void setSignsCount(int signsCount) {
        this.signsCount = signsCount;
    }

    public void setRequiredSignsCount(String requiredSignsCount) {
        this.requiredSignsCount = requiredSignsCount;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public void setSigners(List<DocumentSignRecordResponse> signers) {
        this.signers = signers;
    }

    public void setHasBankSign(boolean hasBankSign) {
        this.hasBankSign = hasBankSign;
    }

    public void setWaitCommit(boolean waitCommit) {
        this.waitCommit = waitCommit;
    }

    public void setBankBic(String bankBic) {
        this.bankBic = bankBic;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
    }

    public void setContent(Map<String, Object> content) {
        this.content = content;
    }

    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }
}
