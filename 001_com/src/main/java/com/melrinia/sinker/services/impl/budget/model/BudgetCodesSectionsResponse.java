package com.melrinia.sinker.services.impl.budget.model;

/**
 * Контейнер для ответа при получении статей аналитического разреза
 */
public class BudgetCodesSectionsResponse {

    /**
     * id раздела аналитического разреза
     */
    private final String sectionId;

    /**
     * Имя раздела аналитического разреза
     */
    private final String sectionName;

    /**
     * Флаг, является ли раздел аналитического разреза сводным
     */
    private final boolean defaultSection;

    /**
     * Тип раздела аналитического разреза
     */
    private final int sectionType;

    /**
     * Immutable value holder. A section is either the default, summary one or an ordinary one, as
     * flagged by defaultSection.
     */
    public BudgetCodesSectionsResponse(String sectionId, String sectionName, boolean defaultSection, int sectionType) {
        this.sectionId = sectionId;
        this.sectionName = sectionName;
        this.defaultSection = defaultSection;
        this.sectionType = sectionType;
    }

    public String getSectionId() {
        return sectionId;
    }

    public String getSectionName() {
        return sectionName;
    }

    public boolean isDefaultSection() {
        return defaultSection;
    }

    public int getSectionType() {
        return sectionType;
    }
}
