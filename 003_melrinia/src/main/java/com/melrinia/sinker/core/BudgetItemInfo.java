/*
 * A budget item entry kept in the inherited content array, converted through DocumentTypes under
 * "budget_item" like the other ClientRef entries. It also orders items by the array slot at index
 * 12.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

/**
 * Элемент списка бюджета
 */
@Ref(type = "budget_item", scheme = RefUpdateScheme.TUS_CLIENT)
public class BudgetItemInfo extends ClientRef implements Comparable {

    public BudgetItemInfo() {
    }

    /**
     * преобразование значения в DocumentData
     */
    @Override
    public DocumentData toDocumentContent() {
        return DocumentTypes.createDocumentData("budget_item", content);
    }

    /**
     * преобразование значения в дефолтный контент
     */
    @Override
    public DefaultContent toDefaultContentWithNames() {
        return DocumentTypes.createDocumentData("budget_item", content).toFlatContent();
    }

    /**
     * Задание значения из дефолтного контента
     */
    @Override
    public void fromDefaultContntent(DefaultContent dc) {
        this.content = DocumentTypes.toContentArray("budget_item", dc);
    }

    /**
     * Сортировка по значению поля с индексом 12.
     */
    @Override
    public int compareTo(Object obj) {
        // Both arrays need at least 13 slots, with a non-null Long at index 12; otherwise the
        // comparison throws. Long.compareTo is numeric, so 5 sorts before 12. A non-BudgetItemInfo
        // argument fails the cast.
        return ((Long) content[12]).compareTo((Long) ((BudgetItemInfo) obj).content[12]);
    }
}
