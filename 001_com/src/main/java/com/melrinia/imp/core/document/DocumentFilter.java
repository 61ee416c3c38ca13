package com.melrinia.imp.core.document;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Отбор документов: тип, статусы, период по дате документа, дополнительные условия по полям и
 * поля, которые нужно выбрать.
 */
public class DocumentFilter {
    private final String type;
    private final int[] statuses;
    private Date beginDate;
    private Date endDate;
    private Map<String, ?> additionalFilters;
    private List<String> selectFields;

    public DocumentFilter(String type, int[] statuses) {
        this.type = type;
        this.statuses = statuses;
    }

    public String getType() {
        return type;
    }

    public int[] getStatuses() {
        return statuses;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getAdditionalFilters() {
        return (Map<String, String>) additionalFilters;
    }

    public void setAdditionalFilters(Map<String, ?> additionalFilters) {
        this.additionalFilters = additionalFilters;
    }

    public List<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(List<String> selectFields) {
        this.selectFields = selectFields;
    }
}
