package com.melrinia.sinker.services.impl.export.model;

import java.util.Map;

/**
 * Параметры экспорта справочника: тип и параметры запроса записей.
 */
public class ThesaurusExportData {
    private String thesaurusType;
    private Map<String, String> requestParam;

    public String getThesaurusType() {
        return thesaurusType;
    }

    public Map<String, String> getRequestParam() {
        return requestParam;
    }
}
