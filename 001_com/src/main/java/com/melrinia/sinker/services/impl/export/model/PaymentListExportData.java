package com.melrinia.sinker.services.impl.export.model;

import java.util.List;

/**
 * Параметры экспорта реестра платежных поручений.
 */
public class PaymentListExportData {
    private String title;
    private List<String> statuses;
    private List<String> docIds;
    private String beginDate;
    private String endDate;
    private Boolean filteredByExecuteDate;
    private String sortedFields;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getStatuses() {
        return statuses;
    }

    public void setStatuses(List<String> statuses) {
        this.statuses = statuses;
    }

    public List<String> getDocIds() {
        return docIds;
    }

    public void setDocIds(List<String> docIds) {
        this.docIds = docIds;
    }

    public String getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(String beginDate) {
        this.beginDate = beginDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public boolean isFilteredByExecuteDate() {
        return Boolean.TRUE.equals(filteredByExecuteDate);
    }

    public void setFilteredByExecuteDate(Boolean filteredByExecuteDate) {
        this.filteredByExecuteDate = filteredByExecuteDate;
    }

    public String getSortedFields() {
        return sortedFields;
    }
}
