package com.melrinia.sinker.services.impl.export.model;

/**
 * Результат экспорта для страницы: файл во временной папке, его имя, формат и ориентация.
 */
public class ExportResponse {
    private String filePath;
    private String fileName;
    private String format;
    private boolean landscape;

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }
}
