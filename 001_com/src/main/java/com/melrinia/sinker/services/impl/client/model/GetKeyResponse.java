/*
 * Flattens one KeyInfo into text fields for the API: two fixed lookup tables turn the key type and
 * status codes into names, the login time is formatted, and the id becomes a string. The
 * constructor reads every value once, and none of them changes afterwards.
 */
package com.melrinia.sinker.services.impl.client.model;

import com.melrinia.sinker.core.KeyInfo;
import com.melrinia.sinker.util.DateUtils;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GetKeyResponse {
    /**
     * Both tables are built once when the class loads and wrapped as unmodifiable, so a put on
     * them throws UnsupportedOperationException.
     */
    private static final Map<Integer, String> KEY_STATUS_TYPES = createStatusTypeMap();
    private static final Map<Integer, String> KEY_TYPES = createKeyTypeMap();

    private final String ownerFullName;
    private final String lastLoginTime;
    private final String keyId;
    private final Date endDate;
    private final String storageType;
    private final String keyType;
    private final String status;

    public GetKeyResponse(KeyInfo keyInfo) {
        ownerFullName = keyInfo.ownerFIO;
        // A missing login time stays null instead of being formatted.
        lastLoginTime = keyInfo.lastLoginTime != null ? DateUtils.formatDateTime(keyInfo.lastLoginTime) : null;
        keyId = Long.toString(keyInfo.id);
        storageType = keyInfo.zChipType;
        endDate = keyInfo.endDate;
        // A code without a table entry falls back to its number as text; type 4 gives "CLOUD_ES",
        // but type 9 gives "9".
        keyType = KEY_TYPES.getOrDefault(keyInfo.type, String.valueOf(keyInfo.type));
        status = KEY_STATUS_TYPES.getOrDefault(keyInfo.status, String.valueOf(keyInfo.status));
    }

    /**
     * Code 4 has no entry here, so a key with status 4 reports "4".
     */
    private static Map<Integer, String> createStatusTypeMap() {
        return Collections.unmodifiableMap(new HashMap<Integer, String>() {{
            put(0, "DELETED");
            put(1, "BLOCKED");
            put(2, "ACTIVE");
            put(3, "EXPIRED");
            put(5, "NOT_CONFIRMED_VIEW_ONLY");
            put(6, "NOT_CONFIRMED_NO_LOGIN");
            put(7, "WITHDRAWN");
        }});
    }

    private static Map<Integer, String> createKeyTypeMap() {
        return Collections.unmodifiableMap(new HashMap<Integer, String>() {{
            put(0, "FILE_STORAGE");
            put(1, "HARDWARE_DEVICE");
            put(2, "CERTIFICATE");
            put(3, "SERVER_SIGN");
            put(4, "CLOUD_ES");
        }});
    }

    public String getOwnerFullName() {
        return ownerFullName;
    }

    public String getLastLoginTime() {
        return lastLoginTime;
    }

    public String getKeyId() {
        return keyId;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getStorageType() {
        return storageType;
    }

    public String getKeyType() {
        return keyType;
    }

    public String getStatus() {
        return status;
    }

}
