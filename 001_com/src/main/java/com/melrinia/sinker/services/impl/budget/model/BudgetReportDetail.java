/*
 * Holds one budget report row taken from a Content record. Every column is copied as the raw
 * string, except SECTION_TYPE, which is converted to int. Sums, percents, the tree keys and the
 * nesting level therefore reach callers exactly as the source formatted them, and any arithmetic
 * or ordering on them needs parsing first.
 */
package com.melrinia.sinker.services.impl.budget.model;

import com.melrinia.sinker.web.protocol.Content;

public class BudgetReportDetail {

    /**
     * id строки записи отчета
     */
    private final String id;

    /**
     * Код строки записи отчета
     */
    private final String code;

    /**
     * Описание строки записи отчета
     */
    private final String description;

    /**
     * Левое поле дерева
     */
    private final String leftKey;

    /**
     * Правое поле дерева
     */
    private final String rightKey;

    /**
     * Уровень вложенности строки записи отчета
     */
    private final String nestingLevel;

    /**
     * id раздела аналитических разрезов
     */
    private final String sectionId;

    /**
     * Тип раздела аналитических разрезов
     */
    private final int sectionType;

    /**
     * Имя раздела аналитических разрезов
     */
    private final String sectionName;

    /**
     * T - сводный раздел, F - раздел
     */
    private final String isSectionDefault;

    /**
     * Остаток
     */
    private final String sumRemainder;

    /**
     * В обработке
     */
    private final String sumProcessing;

    /**
     * Факт
     */
    private final String sumFact;

    /**
     * Лимит
     */
    private final String sumLimit;

    /**
     * Процент освоения бюджета
     */
    private final String percent;

    /**
     * Сумма документов, находящихся в состоянии «к принятию»
     **/
    private final String sumOnAccept;

    /**
     * Остаток c учетом документов к принятию
     **/
    private final String sumRemainderWithAccept;

    /**
     * Процент освоения бюджета с учетом документов к принятию
     **/
    private final String percentWithAccept;

    /**
     * Only SECTION_TYPE is converted. Integer.valueOf throws NumberFormatException when it is null
     * or non-numeric, so every row must carry a section type, while any other column may be absent
     * and is stored as returned by Content.get.
     */
    public BudgetReportDetail(Content values) {
        this.id = values.get("ID");
        this.code = values.get("CODE");
        this.description = values.get("DESCRIPTION");
        // Tree keys are strings, so they must not be compared directly. As text "10" sorts before
        // "9", so parse both keys before checking whether one row lies inside another's range.
        this.leftKey = values.get("LEFT_KEY");
        this.rightKey = values.get("RIGHT_KEY");
        this.nestingLevel = values.get("NESTING_LEVEL");
        this.sectionId = values.get("SECTION_ID");
        this.sectionType = Integer.valueOf(values.get("SECTION_TYPE"));
        this.sectionName = values.get("SECTION_NAME");
        // The default-section flag stays the literal "T" or "F" described on the field, unlike the
        // boolean in BudgetCodesSectionsResponse. Callers must compare the string.
        this.isSectionDefault = values.get("IS_SECTION_DEFAULT");
        this.sumRemainder = values.get("SUM_REMAINDER");
        this.sumProcessing = values.get("SUM_PROCESSING");
        this.sumFact = values.get("SUM_FACT");
        this.sumLimit = values.get("SUM_LIMIT");
        // Percent values are not recomputed from SUM_FACT and SUM_LIMIT here; whatever the source
        // sent is returned as is.
        this.percent = values.get("PERCENT");
        this.sumOnAccept = values.get("SUM_ON_ACCEPT");
        this.sumRemainderWithAccept = values.get("SUM_REMAINDER_WITH_ACCEPT");
        this.percentWithAccept = values.get("PERCENT_WITH_ACCEPT");
    }

    public String getId() {
    	return id;
	}

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getLeftKey() {
        return leftKey;
    }

    public String getRightKey() {
        return rightKey;
    }

    public String getNestingLevel() {
        return nestingLevel;
    }

    public String getSectionId() {
        return sectionId;
    }

    public int getSectionType() {
        return sectionType;
    }

    public String getSectionName() {
        return sectionName;
    }

    /**
     * Returns the flag text unchanged, so null is possible when the column is missing.
     */
    public String getIsSectionDefault() {
        return isSectionDefault;
    }

    public String getSumRemainder() {
        return sumRemainder;
    }

    public String getSumProcessing() {
        return sumProcessing;
    }

    public String getSumFact() {
        return sumFact;
    }

    public String getSumLimit() {
        return sumLimit;
    }

    public String getPercent() {
        return percent;
    }

    public String getSumOnAccept() {
        return sumOnAccept;
    }

    public String getSumRemainderWithAccept() {
        return sumRemainderWithAccept;
    }

    public String getPercentWithAccept() {
        return percentWithAccept;
    }
}
