/*
 * Returns exported enclosure documents as a string map together with a file id, plus a
 * certificates map that starts empty.
 */
package com.melrinia.sinker.services.impl.export.model;

import java.util.HashMap;
import java.util.Map;

public class MachineExportEnclosuresResponse {
    private Map<String, String> docs;
    /**
     * No constructor argument or setter fills this map, so it holds entries only if a caller adds
     * them through getCerts.
     */
    private Map<String, String> certs = new HashMap<>();
    private String fileId;

    /**
     * The docs map is stored as the same reference the caller passed in.
     */
    public MachineExportEnclosuresResponse(Map<String, String> docs, String fileId) {
        this.docs = docs;
        this.fileId = fileId;
    }

    public Map<String, String> getDocs() {
        return docs;
    }

    public Map<String, String> getCerts() {
        return certs;
    }

    public String getFileId() {
        return fileId;
    }
}
