/*
 * Prepares a transaction-distribution import document. After filling the operation code and budget
 * id, it finds the single primary document matching its PRIMARY_* number and date, operation type,
 * code and amount among statuses 0, 1, 9000 and 9001. It then fills the payer, recipient, payment
 * detail, INN and KPP fields from that document. No match or several matches abort with an
 * ImportException.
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
import com.melrinia.imp.core.utils.ImportUtils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Обработчик разнесения проводки
 */
@Bean
public class TransactionsDistributeContentPrepareHandler {

	/**
	 * Used both as the selected fields of the lookup and as the fields copied, so the two always
	 * stay in step.
	 */
	private static final List<String> BUDGET_EXPENSE_LIST_OF_DISTIRBUTE = Arrays.asList("OPER_DATE", "PAYER_NAME", "PAYER_ACCOUNT", "PAYER_BANK_BIC", "RCPT_NAME", "RCPT_ACCOUNT",
			"RCPT_BANK_BIC", "PAYMENT_DETAILS", "RCPT_INN", "RCPT_KPP");
	
	/**
	 * Статусные коды первичных документов по которым необходимо производить поиск
	 */
	private static final int[] SEARCH_STATUSES = {0, 1, 9000, 9001};

	@Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
	public void prepareContent(@Inject ImportDocument importDocument, @Inject IReferenceSource referenceSource,
							   @Inject IBudgetSource budgetSource, @Inject IDocumentSource documentSource, @Inject ImportResult importResult) {

		// Runs before the lookup, so its writes are in place when OPER_CODE is read into the
		// filter.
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
		// Same search key as the deletion handler, but over a wider set of statuses.
		DocumentFilter searchOldDocFilter = new DocumentFilter("doc/budget_expense_list", SEARCH_STATUSES);
		Map<String, Object> additionalFilter = new LinkedHashMap<String, Object>();
		additionalFilter.put("NUM_DOC", importDocument.get("PRIMARY_NUM_DOC"));
		additionalFilter.put("DATE_DOC", importDocument.get("PRIMARY_DATE_DOC"));
		additionalFilter.put("OPER_TYPE", importDocument.get("OPER_TYPE"));
		additionalFilter.put("OPER_CODE", importDocument.get("OPER_CODE"));
		additionalFilter.put("AMOUNT", importDocument.get("AMOUNT"));
		searchOldDocFilter.setAdditionalFilters(additionalFilter);
		searchOldDocFilter.setSelectFields(BUDGET_EXPENSE_LIST_OF_DISTIRBUTE);
		List<ImportDocument> oldDocList = documentSource.loadDocuments(searchOldDocFilter);

		if(oldDocList.isEmpty()){
			throw new ImportException("Не найдено основание с указанными реквизитами");
		} else if(oldDocList.size() > 1){
			throw new ImportException("Найдено более одного основания с указанными реквизитами. Невозможно однозначно определить основание");
		}

		ImportDocument oldDoc = oldDocList.get(0);
		// Called only after exactly one match is confirmed, so it never links to an ambiguous
		// document.
		BudgetCommonUtils.fillTransactionPrimaryDocId(importDocument, oldDoc);

		for(String field : BUDGET_EXPENSE_LIST_OF_DISTIRBUTE){
			// Unlike the null checks in the other handlers, a value counts as missing whenever
			// ImportUtils.isEmpty says so, and any field judged empty is overwritten by the stored
			// value.
			if(ImportUtils.isEmpty(importDocument.get(field))) {
				importDocument.put(field, oldDoc.get(field));
			}
		}

	}
}
