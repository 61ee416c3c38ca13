/*
 * Flattens one InfHistoryRecord into an immutable history entry. Each field of the record is
 * copied under a response-side name, and the caller adds the action's sequence number. Conversions
 * happen once in the constructor, so a record that cannot convert fails here rather than in a
 * getter.
 */
package com.melrinia.sinker.services.impl.document.model;

import com.melrinia.ibank.print.document.data.InfHistoryRecord;
import com.melrinia.sinker.core.document.ActionType;

import java.util.Date;

public class DocumentHistoryResponse {

    private final String subjectId;
    private final Date actionTime;
    private final Integer groupSign;
    private final String subjectOwner;
    private final int docStatusCode;
    private final String docStatusDesc;
    private final ActionType actionType;
    private final int actNum;
    private final int subjectType;
    private final String subjectPosition;

    public DocumentHistoryResponse(InfHistoryRecord infHistoryRec, int actNum) {
        this.subjectId = infHistoryRec.getKeyId();
        this.actionTime = infHistoryRec.getActionTime();
        // groupSign is declared Integer, so unlike docStatusCode it is not unboxed and can hold
        // null.
        this.groupSign = infHistoryRec.getSignLevel();
        this.subjectOwner = infHistoryRec.getSubjectName();
        // intValue() unboxes the state code, so a record with a null state code makes this
        // constructor throw NullPointerException.
        this.docStatusCode = infHistoryRec.getStateCode().intValue();
        this.docStatusDesc = infHistoryRec.getDescription();
        this.actionType = ActionType.valueOf(infHistoryRec.getActionCode());
        // actNum does not come from the record; the caller supplies it, for example as the entry's
        // position in a history list.
        this.actNum = actNum;
        this.subjectType = infHistoryRec.getSubjectType();
        this.subjectPosition = infHistoryRec.getSubjectPosition();
    }

    public String getSubjectId() {
        return subjectId;
    }

    public Date getActionTime() {
        return actionTime;
    }

    public Integer getGroupSign() {
        return groupSign;
    }

    public String getSubjectOwner() {
        return subjectOwner;
    }

    public int getDocStatusCode() {
        return docStatusCode;
    }

    public String getDocStatusDesc() {
        return docStatusDesc;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public int getActNum() {
        return actNum;
    }

    public int getSubjectType() {
        return subjectType;
    }

    public String getSubjectPosition() {
        return subjectPosition;
    }
}
