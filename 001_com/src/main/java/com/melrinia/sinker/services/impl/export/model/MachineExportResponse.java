package com.melrinia.sinker.services.impl.export.model;

/**
 * Ответ машинного экспорта: идентификатор файла экспорта.
 */
public class MachineExportResponse {
    private String fileId;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }
}
