package com.melrinia.imp.core.source;

import com.melrinia.imp.core.content.InfReference;

/**
 * Source of budget sections and their descriptions; budgetId identifies the chosen budget.
 */
public interface IBudgetSource {
    /**
     * Получить справочник разделов выбранного бюджета.
     *
     * @param budgetId id бюджета
     */
    InfReference getBudgetSectionList(long budgetId);

    /**
     * Получить идентификатор строки для раздела по умолчанию для выбранного бюджета.
     *
     * @param budgetId id бюджета
     */
    String getDefaultBudgetDebitSectionId(long budgetId);

    /**
     * Получить описание в соответствии с вышестоящими разделами.
     *
     * @param budgetId id бюджета
     * @param subCode  код подраздела
     * @param itemCode код статьи
     */
    String getBudgetDescription(long budgetId, String subCode, String itemCode);
}
