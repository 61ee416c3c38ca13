/*
 * A beneficiaries reference entry whose data is the content array inherited from ClientRef. Each
 * conversion hands that array, or a DefaultContent, to DocumentTypes under the key
 * "beneficiaries", while the @Ref type is "beneficiar".
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

/**
 * Справочник бенефициаров
 */
@Ref(type = "beneficiar", scheme = RefUpdateScheme.TUS_CLIENT, alias = "beneficiaries")
public class BenInfo extends ClientRef {

    public BenInfo() {
    }

    /**
     * преобразование значения в DocumentData
     */
    @Override
    public DocumentData toDocumentContent() {
        return DocumentTypes.createDocumentData("beneficiaries", content);
    }

    /**
     * преобразование значения в дефолтный контент
     */
    @Override
    public DefaultContent toDefaultContentWithNames() {
        return DocumentTypes.createDocumentData("beneficiaries", content).toFlatContent();
    }

    /**
     * Задание значения из дефолтного контента
     */
    @Override
    public void fromDefaultContntent(DefaultContent dc) {
        // Replaces the whole content array instead of merging into it.
        this.content = DocumentTypes.toContentArray("beneficiaries", dc);
    }
}
