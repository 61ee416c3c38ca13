package com.melrinia.sinker.services.impl.export.model;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.sinker.services.rest.FormParam;

/**
 * Параметры экспорта справочника: описание справочника (JSON) и формат.
 */
public class ThesaurusExportRequest {
    @FormParam("data")
    private String data;
    @FormParam("exportType")
    private ExporterType exportType;

    public String getData() {
        return data;
    }

    public ExporterType getExportType() {
        return exportType;
    }
}
