/*
 * Carries the parameters of a budget report export. Its annotations give the message reported when
 * a field is missing or malformed. Nothing in the class checks that the begin date is not after
 * the end date.
 */
package com.melrinia.sinker.services.impl.export.model;

import com.melrinia.sinker.services.rest.validation.NotEmpty;
import com.melrinia.sinker.services.rest.validation.NotNull;
import com.melrinia.sinker.services.rest.validation.Pattern;

import java.util.Date;
import java.util.List;

/**
 * Параметры экспорта для отчета "Платежный календарь"/"Отчет о движении денежных средств"
 */
public class CashFlowAndCalendarExportRequest {
    //Дата начала отчета
    @NotNull(message = "Поле \"Дата начала отчета\" обязательно для заполнения")
    private Date beginDate;

    //Дата окончания отчета
    @NotNull(message = "Поле \"Дата конца отчета\" обязательно для заполнения")
    private Date endDate;

    //Идентификатор бюджета
    @Pattern(regexp = "\\d+", message = "Идентификатор бюджета должен быть числом")
    @NotEmpty(message = "Отсутствует идентификатор бюджета")
    private String budgetId;

    //Идентификаторы аналитических разрезов
    @NotEmpty(message = "Отсутствуют идентификаторы аналитических разрезов")
    private List<String> sectionIds;

    //Признак включения вне бюджетных статей в отчет
    @NotNull(message = "Отсутствует признак включения внебюджетных статей в отчет")
    private Boolean includeNonBudget;

    // Имя файла
    @NotNull(message = "Отсутствует наименование файла экспорта")
    private String fileName;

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

    /**
     * The \d+ pattern on the field admits only unsigned digit strings such as "42", so "-1" or
     * "4a" fails validation. The value still reaches callers as text.
     */
    public String getBudgetId() {
        return budgetId;
    }

    public void setBudgetId(String budgetId) {
        this.budgetId = budgetId;
    }

    /**
     * The NotEmpty rule on the field is the only guard against an absent or empty list of section
     * ids.
     */
    public List<String> getSectionIds() {
        return sectionIds;
    }

    public void setSectionIds(List<String> sectionIds) {
        this.sectionIds = sectionIds;
    }

    /**
     * This unboxes the Boolean field, so calling it while the field is still null throws
     * NullPointerException; the NotNull rule on the field is what keeps it set.
     */
    public boolean isIncludeNonBudget() {
        return includeNonBudget;
    }

    /**
     * The parameter is a primitive boolean, so this setter cannot put null back into the field.
     */
    public void setIncludeNonBudget(boolean includeNonBudget) {
        this.includeNonBudget = includeNonBudget;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
