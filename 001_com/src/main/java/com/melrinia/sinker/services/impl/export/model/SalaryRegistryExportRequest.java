package com.melrinia.sinker.services.impl.export.model;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.sinker.services.rest.FormParam;

/**
 * Параметры экспорта реестра зарплатного проекта: описание реестра (JSON) и формат.
 */
public class SalaryRegistryExportRequest {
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
