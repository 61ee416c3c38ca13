/*
 * Describes one .jrxml print form: its id, the entity name passed to the report, the form name, an
 * optional description and an entity type derived from the id. Its fixed fields are set once, but
 * the related-forms map stays mutable. The container fills that map while loading, using the
 * custom locale keys for editable variants and document ids for recall forms. getRelatedForm
 * returns null for an absent key.
 */
package com.melrinia.ibank.print.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Базовая информация о печатной форме *.jrxml.
 */
public class JasperFormInfo {

	/**
	 * This key and the English one are how the container stores and finds editable variants.
	 */
	public static final String CUSTOM_RU_FORM_KEY = "CUSTOM_RU_FORM";

	public static final String CUSTOM_EN_FORM_KEY = "CUSTOM_EN_FORM";

	/**
	 * Идентификатор документа в ИБ
	 */
	private final String formId;
	/**
	 * Данные, передаваемые в отчёт
	 */
	private final String entityName;
	/**
	 * Имя формы
	 */
	private final String formName;
	/**
	 * Описание формы
	 */
	private final String description;
	/**
	 * Тип сущности.
	 */
	private final PrintEntityType entityType;

	/**
	 * Дополнительная информация о печатной форме:
	 * <ul>
	 *     <li>Мета-информация для локализации</li>
	 * </ul>
	 */
	private final Map<String, JasperFormInfo> relatedForms = new HashMap<>();

	/*------------------------------------
	 *  Конструктор
	 *------------------------------------*/

	public JasperFormInfo(String id, String entityName, String documentName) {
		this(id, entityName, documentName, null);
	}

	public JasperFormInfo(String id, String entityName, String documentName, String description) {
		this.formId = id;
		this.entityName = entityName;
		this.formName = documentName;
		this.description = description;
		// id must be non-null; "doc/payment" becomes DOC, while "statement" or "docs/x" becomes
		// OTHER.
		this.entityType = id.startsWith("doc/") ? PrintEntityType.DOC : PrintEntityType.OTHER;
	}

	/*------------------------------------
	 * Методы
	 * ---------------------------------*/

	public String getFormId() {
		return formId;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getFormName() {
		return formName;
	}

	public JasperFormInfo getRelatedForm(String relatedFormKey) {
		return relatedForms.get(relatedFormKey);
	}

	public Map<String, JasperFormInfo> getRelatedForms() {
		// Returns the live map, so changes made through it alter this object.
		return relatedForms;
	}

	public void addRelatedForm(String relatedFormKey, JasperFormInfo aJasperFormInfo) {
		relatedForms.put(relatedFormKey, aJasperFormInfo);
	}

	public String getDescription() {
		return description;
	}

	public PrintEntityType getEntityType() {
		return entityType;
	}

	@Override
	public String toString() {
		// The output leaves out the description, the entity type and the related forms.
		return "JasperDocumentInfo{" +
				"formId='" + formId + '\'' +
				", entityName='" + entityName + '\'' +
				", formName='" + formName + '\'' +
				'}';
	}
}
