/*
 * Builds and caches a map from print entity id to JasperFormInfo for the whole process. Subclasses
 * supply the raw property maps and extra entries. getJasperFormInfo looks up one entry and prefers
 * its editable variant for the locale. getJasperFormsInfo loads the map on first use with
 * double-checked locking. reloadJasperFormInfo builds a fresh map and publishes it with one
 * assignment at the end, so readers see either the old map or the complete new one. Entries whose
 * ids start with "doc/" may also register a recall form under a shared "doc/recall" entry.
 */
package com.melrinia.ibank.print.util;

import com.melrinia.ibank.print.Util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Набор карт jasperform.id => JasperFormInfo.
 */
public abstract class AbstractJasperFormContainer {

	protected static final Locale RU_LOCALE = new Locale("ru", "RU");

	/**
	 * The map is static, so every subclass instance shares it; volatile makes the map assigned at
	 * the end of reloadJasperFormInfo visible to other threads.
	 */
	private static volatile Map<String, JasperFormInfo> jasperForms;

	/*-----------------------------------------------------
	 * Методы
	-----------------------------------------------------*/

	public JasperFormInfo getJasperFormInfo(String printEntityId, Locale locale) {
		JasperFormInfo jasperFormInfo = getJasperFormsInfo().get(printEntityId);
		// Locale.US selects the English custom key; any other locale, including null, selects the
		// Russian key.
		JasperFormInfo customFormInfo = jasperFormInfo.getRelatedForm(
				Locale.US.equals(locale) ? JasperFormInfo.CUSTOM_EN_FORM_KEY : JasperFormInfo.CUSTOM_RU_FORM_KEY
		);

		// Falls back to the base form when no custom variant was registered under that key.
		return customFormInfo != null ? customFormInfo : jasperFormInfo;
	}

	public Map<String, JasperFormInfo> getJasperFormsInfo() {
		if (jasperForms == null) {
			synchronized (AbstractJasperFormContainer.class) {
				// This is checked again under the class lock so that concurrent first callers
				// trigger only one load.
				if (jasperForms == null) {
					reloadJasperFormInfo();
				}
			}
		}
		return jasperForms;
	}

	abstract public boolean isCustomPrintForm(String printEntityId, Locale locale);

	abstract public Map<String, Map<String, String>> getJasperForms();

	abstract public void addPrintFormInfoFromConstrDoc(Map<String, JasperFormInfo> jasperForms);

	public void reloadJasperFormInfo() {
		Map<String, JasperFormInfo> jasperFormsInfoMap = new HashMap<>();

		Map<String, Map<String, String>> jasperFormMap = getJasperForms();
		for (String printEntityId : jasperFormMap.keySet()) {
			Map<String, String> jasperProperties = jasperFormMap.get(printEntityId);
			JasperFormInfo jasperFormInfo = getJasperInfo(jasperProperties);
			jasperFormsInfoMap.put(printEntityId, jasperFormInfo);

			// Only DOC entries, meaning ids starting with "doc/", can contribute a recall form.
			if (jasperFormInfo.getEntityType() == PrintEntityType.DOC) {
				addRecallFormInfo(jasperFormsInfoMap, jasperProperties);
			}
		}

		// Добавляем данные о формах полученные из СД
		addPrintFormInfoFromConstrDoc(jasperFormsInfoMap);

		// Assigned only after the subclass additions, so no thread sees a half-built map.
		jasperForms = jasperFormsInfoMap;
	}

	private void addRecallFormInfo(Map<String, JasperFormInfo> jasperFormsInfoMap,
								   Map<String, String> docProperties) {
		// Форма для отзыва документа может быть отличаться от основной формы.
		String recallFormName = docProperties.get("RECALL-FORM");
		if (recallFormName != null) {
			// The shared "doc/recall" entry is created for the first recall form, with a null
			// entity and form name; it holds each document's recall form as a related form keyed
			// by the full document id.
			JasperFormInfo docFormInfo = jasperFormsInfoMap.computeIfAbsent(
					"doc/recall",
					key -> new JasperFormInfo(key, null, null)
			);
			String docId = docProperties.get("ID");
			JasperFormInfo recallFormInfo = new JasperFormInfo(
					docId, docId.substring(4), recallFormName
			);
			docFormInfo.addRelatedForm(docId, recallFormInfo);
		}
	}

	private JasperFormInfo getJasperInfo(Map<String, String> jasperProperties) {
		String printEntityId = jasperProperties.get("ID");
		// For example, "doc/payment" gives shortDocId "payment", and the defaults become ENTITY
		// "payment" and FORM "jr_payment"; ids without the prefix are used unchanged.
		String shortDocId = printEntityId.startsWith("doc/")
				? printEntityId.substring(4)
				: printEntityId;

		String entityName = jasperProperties.get("ENTITY");
		if (entityName == null)
			entityName = shortDocId;
		String formName = jasperProperties.get("FORM");
		if (formName == null)
			formName = "jr_" + shortDocId;
		JasperFormInfo jasperFormInfo = new JasperFormInfo(
				printEntityId, entityName, formName, jasperProperties.get("DESCRIPTION")
		);

		// Если есть редактируемая форма, добавляем её в объект
		if (isCustomPrintForm(printEntityId, RU_LOCALE)) {
			// The editable variant uses entity "custom_" + shortDocId but keeps form "jr_" +
			// shortDocId, even when FORM overrides the base form name.
			JasperFormInfo customFormInfo = new JasperFormInfo(
					printEntityId,
					"custom_" + shortDocId,
					"jr_" + shortDocId
			);
			jasperFormInfo.addRelatedForm(JasperFormInfo.CUSTOM_RU_FORM_KEY, customFormInfo);
		}

		// Если поддерживается локализация документа, проверяем на наличие редактируемой формы на
		// английском языке и добавляем в объект
		if (Util.isFormLocalized(printEntityId) && isCustomPrintForm(printEntityId, Locale.US)) {
			JasperFormInfo customFormInfoEn = new JasperFormInfo(
					printEntityId,
					"custom_" + shortDocId,
					"jr_" + shortDocId
			);
			jasperFormInfo.addRelatedForm(JasperFormInfo.CUSTOM_EN_FORM_KEY, customFormInfoEn);
		}

		return jasperFormInfo;
	}

}
