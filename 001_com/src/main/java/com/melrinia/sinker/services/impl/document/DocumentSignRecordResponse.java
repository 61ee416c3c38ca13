/*
 * Flattens one history record into a serializable sign or action entry: action code, sign level,
 * subject name, type and position, key id, and action time as text.
 */
package com.melrinia.sinker.services.impl.document;

import com.melrinia.ibank.print.document.data.InfHistoryRecord;
import com.melrinia.sinker.util.DateUtils;

public class DocumentSignRecordResponse {
    private int type;
    private int group;
    private String owner;
    private String timestamp;
    private String keyId;
    private int principal;
    private String ownerPosition;

    /**
     * Record properties are renamed here: type holds the action code, group the sign level, and
     * principal the subject type. DateUtils.format turns the action time into text.
     */
    public DocumentSignRecordResponse(InfHistoryRecord record) {
        this.type = record.getActionCode();
        this.group = record.getSignLevel();
        this.owner = record.getSubjectName();
        this.timestamp = DateUtils.format(record.getActionTime());
        this.keyId = record.getKeyId();
        this.principal = record.getSubjectType();
        this.ownerPosition = record.getSubjectPosition();
    }

    public int getType() {
        return type;
    }

    public int getGroup() {
        return group;
    }

    public String getOwner() {
        return owner;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getKeyId() {
        return keyId;
    }

    public int getPrincipal() {
        return principal;
    }

    public String getOwnerPosition() {
        return ownerPosition;
    }
}
