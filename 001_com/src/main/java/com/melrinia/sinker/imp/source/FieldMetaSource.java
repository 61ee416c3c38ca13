/*
 * Answers field metadata questions for one document type by reading its content definition from
 * ContentConverter on every call, with no caching. getFieldInfo maps a definition field to an
 * InfField, and getFieldInfoByMetaName builds on that result. Only isValid catches a failing
 * definition lookup; the other methods let it propagate.
 */
package com.melrinia.sinker.imp.source;

import com.melrinia.imp.core.content.InfField;
import com.melrinia.imp.core.source.IFieldMetaSource;
import com.melrinia.imp.core.utils.CompositeName;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.content.MetaSectionField;
import com.melrinia.text.FormaterFactory;

import java.text.Format;
import java.text.ParseException;
import java.util.Map;

/**
 * Field meta data source.
 *
 */
public class FieldMetaSource implements IFieldMetaSource {

	private final String docType;

	/**
	 * Constructor.
	 */
	public FieldMetaSource(String docType) {
		this.docType = docType;
	}

	/**
	 * @see IFieldMetaSource#isValid()
	 */
	@Override
	public boolean isValid() {
		// A type is valid exactly when its definition loads without throwing.
		try {
			ContentConverter.getDocDef(docType);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public String getDocType() {
		return docType;
	}

	@Override
	public InfField getFieldInfo(String fieldName) {
		ContentMeta docDef = ContentConverter.getDocDef(docType);
		ContentField field = null;
		CompositeName fieldNames = CompositeName.make(fieldName);
		// A composite name is looked up among the subfields of its list field, and the first exact
		// name match wins. A plain name is looked up directly in the definition.
		if (fieldNames != null) {
			ContentField listFieldDef = null;
			listFieldDef = docDef.getListField(fieldNames.getListFieldName());
			if (listFieldDef != null) {
				for (ContentField listField : listFieldDef.getFields()) {
					if (listField.getName().equals(fieldNames.getFieldName())) {
						field = listField;
						break;
					}
				}
			}
		} else {
			field = docDef.getField(fieldName);
		}
		// An unknown field, list or subfield gives null.
		if (field == null) {
			return null;
		}
		InfField result = new InfField(field.getId());
		result.setFormatterRule(field.getFormatRule());
		result.setFormatter(field.getFormater());
		result.setName(field.getName());
		result.setRequired(field.isRequired());
		result.setNativeName(field.getDescription());

		return result;
	}

	@Override
	public InfField getFieldInfoByMetaName(String metaName) {
		ContentMeta docDef = ContentConverter.getDocDef(docType);
		MetaSectionField metaField = docDef.getMetaSectionField(metaName);
		// The meta section maps a meta name to a field name, which is then resolved like any other
		// field. An unmapped meta name gives null.
		if (metaField != null)
			return getFieldInfo(metaField.getFieldName());
		return null;
	}

	@Override
	public Format getFormatter(InfField fieldInfo) throws ParseException {
		return FormaterFactory.getFormater(fieldInfo.getFormatter(), fieldInfo.getFormatterRule());
	}

	@Override
	public boolean hasAttachments() {
		ContentMeta content = ContentConverter.getDocDef(docType);
		return content.hasAttachments();
	}

	@Override
	public boolean hasDrafts() {
		ContentMeta content = ContentConverter.getDocDef(docType);
		return content.hasDrafts();
	}

	@Override
	public String getStringValue(Map<?, ?> document, String filedName) {
		// Returns null for an absent key; a non-string value throws ClassCastException.
		return (String) document.get(filedName);
	}
}
