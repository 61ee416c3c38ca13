package com.melrinia.sinker.core;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

/**
 * Элемент справочника бюджетных кодов
 */
public class BudgetCodesInfo extends ClientRef {

    public BudgetCodesInfo() {
    }

    /**
     * преобразование значения в DocumentData
     */
    @Override
    public DocumentData toDocumentContent() {
        // "budget_codes" must match across all three methods so output and parsing use one layout.
        return DocumentTypes.createDocumentData("budget_codes", content);
    }

    /**
     * преобразование значения в дефолтный контент
     */
    @Override
    public DefaultContent toDefaultContentWithNames() {
        // Builds DocumentData first, then flattens it into named keys.
        return DocumentTypes.createDocumentData("budget_codes", content).toFlatContent();
    }

    /**
     * Задание значения из дефолтного контента
     */
    @Override
    public void fromDefaultContntent(DefaultContent dc) {
        // Overwrites the whole content from dc.
        this.content = DocumentTypes.toContentArray("budget_codes", dc);
    }
}
