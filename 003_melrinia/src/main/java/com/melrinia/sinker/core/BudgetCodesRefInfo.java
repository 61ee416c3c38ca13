package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

/**
 * Справочник бюджетных кодов
 */
@Ref(type = "budget_codes_ref", scheme = RefUpdateScheme.TUS_CLIENT)
public class BudgetCodesRefInfo extends ClientRef {

    public BudgetCodesRefInfo() {
    }

    /**
     * преобразование значения в DocumentData
     */
    @Override
    public DocumentData toDocumentContent() {
        return DocumentTypes.createDocumentData("budget_codes_ref", content);
    }

    /**
     * преобразование значения в дефолтный контент
     */
    @Override
    public DefaultContent toDefaultContentWithNames() {
        // Builds a DocumentData from the current array and then flattens it, so it reflects the
        // content at the moment of the call.
        return DocumentTypes.createDocumentData("budget_codes_ref", content).toFlatContent();
    }

    /**
     * Задание значения из дефолтного контента
     */
    @Override
    public void fromDefaultContntent(DefaultContent dc) {
        // Replaces the whole array; nothing from the earlier content is kept.
        this.content = DocumentTypes.toContentArray("budget_codes_ref", dc);
    }
}
