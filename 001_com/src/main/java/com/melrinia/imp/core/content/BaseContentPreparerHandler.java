/*
 * Default bean for the content-preparation phases. It supplies empty lists for the unused,
 * required and excluded field kinds. It implements the standard steps: removing unused fields,
 * trimming values, normalizing number and amount fields, auto-filling document number and date
 * from a template, replacing disallowed characters, and syntax validation. The adapt and prepare
 * phases are empty hooks. The class and every method are final, so these steps cannot be
 * overridden by subclassing.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.fields.AmountFieldsPreparer;
import com.melrinia.imp.core.fields.NumberFieldsPreparer;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.objects.ImportSession;
import com.melrinia.imp.core.phase.Fields;
import com.melrinia.imp.core.phase.FieldsType;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.source.IClientSource;
import com.melrinia.imp.core.source.IDocumentSource;
import com.melrinia.imp.core.source.IFieldMetaSource;
import com.melrinia.imp.core.utils.ImportUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

@Bean
public final class BaseContentPreparerHandler {

	/**
	 * A single static instance is shared by every call of replaceIncorrectValues.
	 */
	private static final CharacterFilter CHARACTER_FILTER = new CharacterFilter();
	
	/**
	 * Поля, не используемые при импорте (описанные в структуре таблицы, но не используемые механизмом)
	 * @return список id
	 */
	@Fields(FieldsType.UNUSED_FIELDS)
	public final Collection<String> getUnusedFields() {
		// Each of the three Fields methods returns an immutable empty list.
		return Collections.emptyList();
	}
	
	@Fields(FieldsType.REQUIRED_FOR_VALIDATION_FIELDS)
	public final Collection<String> getRequiredFieldsForValidate() {
		return Collections.emptyList();
	}
	
	@Fields(FieldsType.EXCLUDED_FOR_VALIDATION_FIELDS)
	public final Collection<String> getExcludeFieldsForValidate() {
		return Collections.emptyList();
	}
	
	@Phase(PrepareContentPhase.REMOVE_UNUSED_FIELDS_PHASE)
	public final void removeUnusedFields(
			@Inject ImportDocument content, 
			@Inject IFieldMetaSource fieldMetaSource,
			@Inject("UNUSED_FIELDS") Collection<String> unusedFields) {
		// Field metadata decides the removal. With no metadata the kind is unknown, so both the
		// list field and the plain value are removed. The "list" formatter removes only the list
		// field. Any other formatter removes only the plain value.
		for (String id: unusedFields) {
			InfField fieldInfo = fieldMetaSource.getFieldInfo(id);
			if (fieldInfo == null) {
				content.getListField(id).remove();
				content.remove(id);
			} else if ("list".equals(fieldInfo.getFormatter())) {
				content.getListField(id).remove();
			} else {
				content.remove(id);
			}
		}
	}
	
	@Phase(PrepareContentPhase.TRIM_CONTENT_PHASE)
	public final void trimContent(@Inject ImportDocument document) {
		// Null values are skipped. Only existing keys are rewritten, with leading and trailing
		// whitespace stripped.
		for (String fieldName : document.keySet()) {
			String value = document.get(fieldName);
			if (value != null) {
				document.put(fieldName, value.trim());
			}
		}
	}
	
	@Phase(PrepareContentPhase.PREPARE_NUMBER_FIELDS_PHASE)
	public final void prepareNumberFields(
			@Inject ImportDocument content, 
			@Inject IFieldMetaSource metaSource) {
		NumberFieldsPreparer numberPreparer = new NumberFieldsPreparer(metaSource);
		numberPreparer.prepare(content);
	}
	
	@Phase(PrepareContentPhase.PREPARE_NUM_AND_DOC_PHASE)
	public final void fillNumAndDateDoc(
			@Inject ImportDocument content,
			@Inject IFieldMetaSource metaSource,
			@Inject IDocumentSource documentSource) {
		// The template is created lazily and at most once, then shared by the number and date
		// steps. If both fields are empty or isAuton, one createTemplate call serves both. If only
		// the date needs filling, the template is created in the date block. If neither does, no
		// call is made.
		Map<String, String> docTemplate = null;
		InfField numberField = metaSource.getFieldInfoByMetaName("number");
		if (numberField != null) {
			String key = numberField.getName();
			String value = content.get(key);
			if (ImportUtils.isEmpty(value) || ImportUtils.isAuton(value)) {
				docTemplate = documentSource.createTemplate(metaSource.getDocType());
				// The number is written only when the template has key "N"; otherwise the empty or
				// auton value is left in place. The same holds for the date with key "D".
				if (docTemplate.containsKey("N")) {
					content.put(key, docTemplate.get("N"));
				}
			}
		}
		
		InfField dateField = metaSource.getFieldInfoByMetaName("date");
		if (dateField != null) {
			String key = dateField.getName();
			String value = content.get(key);
			if (ImportUtils.isEmpty(value) || ImportUtils.isAuton(value)) {
				docTemplate = docTemplate != null 
						? docTemplate 
						: documentSource.createTemplate(metaSource.getDocType());
				if (docTemplate.containsKey("D")) {
					content.put(key, docTemplate.get("D"));
				}
			}
		}
	}
	
	@Phase(PrepareContentPhase.PREPARE_AMOUNT_FIELDS_PHASE)
	public final void prepareAmountFields(
			@Inject ImportDocument content, 
			@Inject IFieldMetaSource metaSource) {
		AmountFieldsPreparer amountPreparer = new AmountFieldsPreparer(metaSource);
		amountPreparer.prepare(content);
	}
	
	@Phase(PrepareContentPhase.REPLACE_INCORRECT_VALUES_PHASE)
	public final void replaceIncorrectValues(
			@Inject ImportDocument content, 
			@Inject IClientSource clientSource) {
		// Extended characters stay allowed unless the property equals exactly "false". Any other
		// value, including null, enables them.
		boolean allowExtendedChars = !"false".equals(clientSource.getClientProperty("documents.extended_chars.enable"));
		CHARACTER_FILTER.replaceIncorrectValues(allowExtendedChars, content);
	}
	
	@Phase(PrepareContentPhase.ADAPT_CONTENT_PHASE)
	public final void adaptContent() {}
	
	@Phase(PrepareContentPhase.VALIDATE_CONTENT_PHASE)
	public final void validateContent(
			@Inject ImportDocument content, 
			@Inject ImportSession session,
			@Inject IFieldMetaSource metaSource,
			@Inject("REQUIRED_FOR_VALIDATION_FIELDS")Collection<String> requiredFields,
			@Inject("EXCLUDED_FOR_VALIDATION_FIELDS") Collection<String> excludedFields) {
		// A draft skips only the required-field check, and only when the metadata source reports
		// drafts. Filled fields are still syntax-checked.
		boolean isDraft = session.isSaveAsDraft() && metaSource.hasDrafts();
		SyntaxValidator validator = new SyntaxValidator(metaSource);
		if (!isDraft) {
			for (String id: requiredFields) {
				InfField fieldInfo = metaSource.getFieldInfo(id);
				String value = content.get(id);
				validator.validateRequiredField(value, fieldInfo);
			}
		}
		
		for (String id : content.keySet()) {
			String data = content.get(id);
			InfField fieldInfo = metaSource.getFieldInfo(id);
			// Fields are skipped when empty, when they lack metadata, or when their name is
			// excluded.
			if (!this.acceptField(data, fieldInfo, excludedFields)) continue;
			validator.validateField(id, data, fieldInfo);
		}
	}
	
	@Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
	public final void prepareContent() {}
	
	//----------------------------------------
	
	private boolean acceptField(String data, InfField fieldInfo, Collection<String> excludedFields) {
		// The rules are checked in order, so a field without metadata never reaches the exclusion
		// lookup.
		if (ImportUtils.isEmpty(data)) 
			return false;// не проверять для пустых и незаполненных полей
		if (fieldInfo == null) 
			return false;// не проверять поля, для которых не найдено метаописание
		// Exclusion matches the metadata name, not the content key being iterated.
		if (excludedFields.contains(fieldInfo.getName())) 
			return false;// не проверять поля, которые исключены из проверки
		
		return true;
	}
}
