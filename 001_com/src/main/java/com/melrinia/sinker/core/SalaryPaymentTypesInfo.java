/*
 * Converts salary payment type records between the inherited content and document forms, each
 * conversion passing the type key salary_payment_types to DocumentTypes.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

/**
 * Справочник типов выплат
 */
@Ref(type = "salary_payment_types", scheme = RefUpdateScheme.TUS_CLIENT)
public class SalaryPaymentTypesInfo extends ClientRef {

    @Override
    public DocumentData toDocumentContent() {
        return DocumentTypes.createDocumentData("salary_payment_types", this.content);
    }

    @Override
    public DefaultContent toDefaultContentWithNames() {
        // Unlike the employee and transit account records, this flat content gets no ID entry, so
        // callers cannot read the external id from it.
        return DocumentTypes.createDocumentData("salary_payment_types", this.content).toFlatContent();
    }

    @Override
    public void fromDefaultContntent(DefaultContent dc) {
        // Overwrites content with the array built from dc; the previous content is dropped.
        this.content = DocumentTypes.toContentArray("salary_payment_types", dc);
    }
}
