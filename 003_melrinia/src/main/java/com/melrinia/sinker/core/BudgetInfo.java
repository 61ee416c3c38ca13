package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

/**
 * Справочник бюджетов
 */
@Ref(type = "budget", scheme = RefUpdateScheme.TUS_CLIENT)
public class BudgetInfo extends ClientRef {

    public BudgetInfo() {
    }

    /**
     * преобразование значения в DocumentData
     */
    @Override
    public DocumentData toDocumentContent() {
        return DocumentTypes.createDocumentData("budget", content);
    }

    /**
     * преобразование значения в дефолтный контент
     */
    @Override
    public DefaultContent toDefaultContentWithNames() {
        return DocumentTypes.createDocumentData("budget", content).toFlatContent();
    }

    /**
     * Задание значения из дефолтного контента
     */
    @Override
    public void fromDefaultContntent(DefaultContent dc) {
        // Overwrites the whole content array with the one DocumentTypes builds for "budget".
        this.content = DocumentTypes.toContentArray("budget", dc);
    }
}
