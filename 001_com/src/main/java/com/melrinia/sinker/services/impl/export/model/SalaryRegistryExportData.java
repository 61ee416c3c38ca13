package com.melrinia.sinker.services.impl.export.model;

import java.util.Date;
import java.util.List;

/**
 * Параметры экспорта реестра документов зарплатного проекта.
 */
public class SalaryRegistryExportData {
    private String docType;
    private List<Integer> statuses;
    private List<Long> docIds;
    private Date beginDate;
    private Date endDate;

    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    public List<Integer> getStatuses() {
        return statuses;
    }

    public void setStatuses(List<Integer> statuses) {
        this.statuses = statuses;
    }

    public List<Long> getDocIds() {
        return docIds;
    }

    public void setDocIds(List<Long> docIds) {
        this.docIds = docIds;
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
}
