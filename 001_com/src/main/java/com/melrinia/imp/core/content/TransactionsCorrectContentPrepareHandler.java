/*
 * Prepares a transaction-correction import document: it fills the operation code and budget id,
 * then finds the one primary document matching the OLD_* requisites and carries its data across.
 * Zero or several matches abort with an ImportException.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.DocumentFilter;
import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.document.ImportDocumentList;
import com.melrinia.imp.core.document.ImportDocumentRecord;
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
 * Обработчик изменения операции
 */
@Bean
public class TransactionsCorrectContentPrepareHandler {
	
	/**
	 * Поля первичного документа, переносимые в документ при изменении операции
	 */
	private static final List<String> BUDGET_EXPENSE_FIELDS_OF_CORRECT = Arrays.asList("OPER_DATE", "PAYER_NAME", "PAYER_ACCOUNT", "PAYER_BANK_BIC", "RCPT_NAME", "RCPT_ACCOUNT",
			"RCPT_BANK_BIC", "PAYMENT_DETAILS","AMOUNT", "RCPT_INN", "RCPT_KPP", "OPER_CODE", "DATE_DOC", "NUM_DOC", "ITEMS");
	
	/**
	 * Статусные коды первичных документов по которым необходимо производить поиск
	 */
	private static final int[] SEARCH_STATUSES = {3, 5};

	/**
	 * The three steps run in this order, so the lookup sees whatever the first two calls wrote
	 * into the document.
	 */
	@Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
	public void prepareContent(@Inject ImportDocument importDocument, @Inject IReferenceSource referenceSource,
							   @Inject IBudgetSource budgetSource, @Inject IDocumentSource documentSource, @Inject ImportResult importResult) {
		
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
		// The key is built from the OLD_* values, so it matches the document as it stood before
		// the correction, not as the new values describe it.
		additionalFilter.put("NUM_DOC", importDocument.get("OLD_PRIMARY_NUM_DOC"));
		additionalFilter.put("DATE_DOC", importDocument.get("OLD_PRIMARY_DATE_DOC"));
		additionalFilter.put("OPER_TYPE", importDocument.get("OLD_OPER_TYPE"));
		additionalFilter.put("OPER_CODE", importDocument.get("OLD_OPER_CODE"));
		additionalFilter.put("AMOUNT", importDocument.get("OLD_AMOUNT"));
		searchOldDocFilter.setAdditionalFilters(additionalFilter);
		// The copy loop reads this same list, so every field it copies, ITEMS included, is loaded
		// here.
		searchOldDocFilter.setSelectFields(BUDGET_EXPENSE_FIELDS_OF_CORRECT);
		List<ImportDocument> oldDocList = documentSource.loadDocuments(searchOldDocFilter);
		
		// Past this check exactly one document remains, so get(0) below cannot fail.
		if(oldDocList.isEmpty()){
			throw new ImportException("Не найдено основание с указанными реквизитами");
		} else if(oldDocList.size() > 1){
			throw new ImportException("Найдено более одного основания с указанными реквизитами. Невозможно однозначно определить основание");
		}
		
		ImportDocument oldDoc = oldDocList.get(0);
		BudgetCommonUtils.fillTransactionPrimaryDocId(importDocument, oldDoc);

		for(String field : BUDGET_EXPENSE_FIELDS_OF_CORRECT){
			if("ITEMS".equals(field)){
				ImportDocumentList importDocItems = importDocument.getListField("ITEMS");
				// Old items are added only when the incoming list is empty; if it holds even one
				// record, none are taken from the old document.
				if(importDocItems.isEmpty()){
					ImportDocumentList oldDocItems = oldDoc.getListField("ITEMS");
					for(ImportDocumentRecord rec : oldDocItems){
						importDocItems.createRecord(rec);
					}
				}
				continue;
			}
			
			if("NUM_DOC".equals(field)){
				// Number and date go to the PRIMARY_* fields with no null check, so they always
				// reflect the found document, while the document's own NUM_DOC and DATE_DOC stay
				// unchanged.
				importDocument.put("PRIMARY_NUM_DOC", oldDoc.get("NUM_DOC"));
				continue;
			}
			
			if("DATE_DOC".equals(field)){
				importDocument.put("PRIMARY_DATE_DOC", oldDoc.get("DATE_DOC"));
				continue;
			}

			// Only null values are replaced: an incoming AMOUNT of null with a stored AMOUNT of
			// 100 ends as 100, while a non-null incoming value is kept.
			if(importDocument.get(field) == null){
				importDocument.put(field, oldDoc.get(field));
			}
		}
		
	}
}
