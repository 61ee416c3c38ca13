package com.melrinia.sinker.services.impl.export.model;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.sinker.services.rest.FormParam;

/**
 * Параметры экспорта документов: описание документов (JSON), формат, локаль, признак печати.
 */
public class DocumentExportRequest {
    @FormParam("data")
    private String data;
    @FormParam("exportType")
    private ExporterType exportType;
    @FormParam("locale")
    private String locale;
    @FormParam("print")
    private boolean print;
    @FormParam("filterId")
    private String filterId;

    public String getData() {
        return data;
    }

    public ExporterType getExportType() {
        return exportType;
    }

    public String getLocale() {
        return locale;
    }

    public boolean isPrint() {
        return print;
    }

    public String getFilterId() {
        return filterId;
    }
}
