/*
 * Prepares import rows that are either budget codes or the header of a budget reference. The
 * session attribute IMPORT_REFERENCE separates the two modes: when it is absent, the session is in
 * reference mode. Validation replaces the default through INSTEAD_STRATEGY. Preparation fills in
 * the section, the parent and defaults for code rows, and the name and status for reference rows.
 * A missing section or parent is recorded in ImportResult and ends processing without throwing.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.exception.ImportException;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.objects.ImportReference;
import com.melrinia.imp.core.objects.ImportResult;
import com.melrinia.imp.core.objects.ImportResultState;
import com.melrinia.imp.core.objects.ImportSession;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.Phases;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.phase.PrepareContentPhaseStrategy;
import com.melrinia.imp.core.source.IReferenceSource;
import com.melrinia.imp.core.utils.ImportUtils;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@Bean
@Phases({
	PrepareContentPhase.TRIM_CONTENT_PHASE,

	PrepareContentPhase.REPLACE_INCORRECT_VALUES_PHASE,

	PrepareContentPhase.VALIDATE_CONTENT_PHASE,

	PrepareContentPhase.PREPARE_CONTENT_PHASE
})
public class BudgetCodeRefContentPrepareHandler {

	// These fields are checked only for rows treated as budget codes.
	private static final List<String> REQUIRED_FIELDS = Arrays.asList("CODE", "DESCRIPTION");
	// Incoming ids are dropped before preparation. SECTION_ID and PARENT_ID are then recomputed
	// from SECTION and PARENT_CODE.
	private static final List<String> DEPRECATED_FIELDS = Arrays.asList(
			"SECTION_ID", "PARENT_ID", "PREVIOUS_CODE", "BUDGET_CODE_ID",
			"PARENT_CODE_ID", "PREVIOUS_CODE_ID", "REF_ID", "IS_SOURCE");

	/**
	 * Позволяет на шаге {@link PrepareContentPhase#VALIDATE_CONTENT_PHASE}
	 * заменить существующую валидацию на собственную.
	 *
	 * @param session сессия импорта
	 * @param document строка импорта
	 * @throws ImportException ошибка валидации параметров строки импорта
	 */
	@Phase(phase = PrepareContentPhase.VALIDATE_CONTENT_PHASE, strategy = PrepareContentPhaseStrategy.INSTEAD_STRATEGY)
	public void validateContent(@Inject ImportSession session, @Inject ImportDocument document) {
		// The first empty required field aborts the row, so only that field is reported.
		if (isBudgetCode(session, document)) {
			for (String field : REQUIRED_FIELDS) {
				if (ImportUtils.isEmpty(document.get(field))) {
					throw new ImportException(MessageFormat.format(
							"Не заполнено обязательное поле: ''{0}''",
							field));
				}
			}
		}
	}

	@Phase(phase = PrepareContentPhase.PREPARE_CONTENT_PHASE)
	public void prepareContent(
			@Inject ImportSession session,
			@Inject ImportDocument document,
			@Inject ImportResult importResult,
			@Inject IReferenceSource referenceSource) {
		// Both branches can run for one row. In reference mode, a row with empty REF_NAME and
		// REF_STATUS is prepared as a code and also receives the reference defaults.
		if (isBudgetCode(session, document)) {
			prepareBudgetCode(session, document, importResult, referenceSource);
		}

		if (isBudgetReference(session)) {
			prepareBudgetReference(document);
		}
	}

	// The row is a code outside reference mode. In reference mode it is a code only when both
	// REF_NAME and REF_STATUS are empty.
	private boolean isBudgetCode(ImportSession session, ImportDocument document) {
		return !isBudgetReference(session)
				|| (ImportUtils.isEmpty(document.get("REF_NAME")) && ImportUtils.isEmpty(document.get("REF_STATUS")));
	}

	private void prepareBudgetCode(
			ImportSession session,
			ImportDocument document,
			ImportResult importResult,
			IReferenceSource referenceSource) {
		for (String field : DEPRECATED_FIELDS) {
			document.remove(field);
		}

		// STATE defaults to "1" through the fallback argument of get.
		document.put("STATE", document.get("STATE", "1"));

		String sectionId;
		String sectionName;
		// sectionName is kept for the error text below.
		if (ImportUtils.isEmpty(sectionName = document.get("SECTION"))) {
			sectionId = BudgetCommonUtils.getDefaultSection(referenceSource).get("ID");
		} else {
			sectionId = BudgetCommonUtils.getSectionRefByName(referenceSource, sectionName).get("ID");
		}

		// An empty section id means the section is missing. The error names either the default
		// section or the given name.
		if (ImportUtils.isEmpty(sectionId)) {
			importResult.addRecord(new ImportResult(
					"Бюджетная статья с кодом '" + document.get("CODE") + "'",
					ImportResultState.ERROR,
					"Не найден разрез " + (ImportUtils.isEmpty(sectionName) ? "по умолчанию" : "с именем '" + sectionName + "'")));
			return;
		}

		document.put("SECTION_ID", sectionId);

		String parentCode;
		// Without PARENT_CODE the row ends with SECTION_ID set and no PARENT_ID.
		if (ImportUtils.isEmpty(parentCode = document.get("PARENT_CODE"))) {
			return;
		}

		// In reference mode the attribute is null, so the parent is searched with a null reference
		// id. Otherwise the current reference id is passed as a string.
		ImportReference importReference = session.getAttribute("IMPORT_REFERENCE", null);
		InfTopic parent = BudgetCommonUtils.getBudgetCode(
				referenceSource, sectionId,
				importReference == null ? null : String.valueOf(importReference.getReferenceId()),
				parentCode);

		if (parent.isEmpty()) {
			importResult.addRecord(new ImportResult(
					"Бюджетная статья с кодом '" + document.get("CODE") + "'",
					ImportResultState.ERROR,
					MessageFormat.format("Родительская статья с кодом ''{0}'' не найдена.", parentCode)));
			return;
		}

		document.put("PARENT_ID", parent.get("ID"));

		// IS_NON_BUDGET is inherited from the parent only when the row leaves it empty.
		if (ImportUtils.isEmpty(document.get("IS_NON_BUDGET"))) {
			document.put("IS_NON_BUDGET", parent.get("IS_NON_BUDGET"));
		}
	}

	private boolean isBudgetReference(ImportSession session) {
		return session.getAttribute("IMPORT_REFERENCE", null) == null;
	}

	private void prepareBudgetReference(ImportDocument document) {
		String refName;
		// The default name embeds the current time in dd.MM.yyyy HH:mm:ss format.
		if (ImportUtils.isEmpty(refName = document.get("REF_NAME"))) {
			document.put("REF_NAME",
					MessageFormat.format(
							"Импортированный справочник от {0}",
							new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date())));
		}

		// An empty status defaults to "1", the same value as the default for STATE.
		if (ImportUtils.isEmpty(document.get("REF_STATUS"))) {
			document.put("REF_STATUS", "1");
		}
	}
}
