/*
 * Converts salary employee records between the content inherited from ClientRef and document
 * forms, each conversion passing the type key salary_employees to DocumentTypes.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

/**
 * Справочник сотрудников
 */
@Ref(type = "salary_employees", scheme = RefUpdateScheme.TUS_CLIENT)
public class SalaryEmployeesInfo extends ClientRef
{
	@Override
	public DocumentData toDocumentContent() {
		return DocumentTypes.createDocumentData("salary_employees", this.content);
	}

	@Override
	public DefaultContent toDefaultContentWithNames() {
		DefaultContent dc = DocumentTypes.createDocumentData("salary_employees", this.content).toFlatContent();
		// Adds the external id under key ID, so flat content carries the record identifier with
		// the document fields.
		dc.set("ID", String.valueOf(this.getExternalId()));
		return dc;
	}

	@Override
	public void fromDefaultContntent(DefaultContent values) {
		// Replaces content outright; the old content is not passed in, so nothing from it is kept.
		this.content = DocumentTypes.toContentArray("salary_employees", values);
	}
}
