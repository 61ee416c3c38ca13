/*
 * Prepares a transaction-deletion import document. After filling the operation code and budget id,
 * it finds the one primary document whose number, date, operation type, code and amount match the
 * document's own PRIMARY_* and operation fields. It then copies payer, recipient and payment
 * details into any of those fields left null. Only documents with status 5 are searched, and zero
 * or several matches abort with an ImportException.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.DocumentFilter;
import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.exception.ImportException;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.objects.ImportResult;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.source.IBudgetSource;
import com.melrinia.imp.core.source.IDocumentSource;
import com.melrinia.imp.core.source.IReferenceSource;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Обработчик удаления проводки
 */
@Bean
public class TransactionsDeleteContentPrepareHandler {
	
	/**
	 * Fields copied from the found document; they are also the only fields the lookup selects, so
	 * adding one here both loads and copies it.
	 */
	private static final List<String> BUDGET_EXPENSE_LIST_OF_DELETE = Arrays.asList("OPER_DATE", "PAYER_NAME", "PAYER_ACCOUNT", "PAYER_BANK_BIC", "RCPT_NAME", "RCPT_ACCOUNT",
			"RCPT_BANK_BIC", "PAYMENT_DETAILS");
	
	/**
	 * Статусные коды первичных документов по которым необходимо производить поиск
	 */
	private static final int[] SEARCH_STATUSES = {5};

	@Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
	public void prepareContent(@Inject ImportDocument importDocument, @Inject IReferenceSource referenceSource,
							   @Inject IBudgetSource budgetSource, @Inject IDocumentSource documentSource, @Inject ImportResult importResult) {

		// Runs before the lookup, so whatever it writes is present when OPER_CODE is read into the
		// filter below.
		BudgetCommonUtils.fillOperCode(importDocument);

		BudgetCommonUtils.fillBudgetId(importDocument, referenceSource, budgetSource, importResult);

		fillAdditionalTransactionInfo(importDocument, documentSource);
	}

	/**
	 * Заполнение документа первичными реквизитами найденного первичного документа
	 * @param importDocument импортируемый документ
	 * @param documentSource источник документов
	 */
	private void fillAdditionalTransactionInfo(ImportDocument importDocument, IDocumentSource documentSource) {
		DocumentFilter searchOldDocFilter = new DocumentFilter("doc/budget_expense_list", SEARCH_STATUSES);
		Map<String, Object> additionalFilter = new LinkedHashMap<String, Object>();
		// Unlike the correction handler, the key uses the document's current values, not OLD_*
		// fields.
		additionalFilter.put("NUM_DOC", importDocument.get("PRIMARY_NUM_DOC"));
		additionalFilter.put("DATE_DOC", importDocument.get("PRIMARY_DATE_DOC"));
		additionalFilter.put("OPER_TYPE", importDocument.get("OPER_TYPE"));
		additionalFilter.put("OPER_CODE", importDocument.get("OPER_CODE"));
		additionalFilter.put("AMOUNT", importDocument.get("AMOUNT"));
		searchOldDocFilter.setAdditionalFilters(additionalFilter);
		searchOldDocFilter.setSelectFields(BUDGET_EXPENSE_LIST_OF_DELETE);
		List<ImportDocument> oldDocList = documentSource.loadDocuments(searchOldDocFilter);

		// Exactly one match is required; with two candidates the import cannot tell which entry is
		// meant and fails instead of picking one.
		if(oldDocList.isEmpty()){
			throw new ImportException("Не найдено основание с указанными реквизитами");
		} else if(oldDocList.size() > 1){
			throw new ImportException("Найдено более одного основания с указанными реквизитами. Невозможно однозначно определить основание");
		}

		ImportDocument oldDoc = oldDocList.get(0);
		BudgetCommonUtils.fillTransactionPrimaryDocId(importDocument, oldDoc);

		for(String field : BUDGET_EXPENSE_LIST_OF_DELETE){
			// Only null fields are filled, so values supplied in the import win over the stored
			// ones.
			if(importDocument.get(field) == null){
				importDocument.put(field, oldDoc.get(field));
			}
		}

	}
}
