/*
 * Prepares a transaction-creation import document by filling its operation code and then its
 * budget id. Unlike the other operation handlers, it does no lookup of an existing primary
 * document.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.objects.ImportResult;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.source.IBudgetSource;
import com.melrinia.imp.core.source.IReferenceSource;

/**
 * Обработчик создания операции
 */
@Bean
public class TransactionsCreateContentPrepareHandler {

	@Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
	public void prepareContent(@Inject ImportDocument importDocument, @Inject IReferenceSource referenceSource,
							   @Inject IBudgetSource budgetSource, @Inject ImportResult importResult) {
		
		// Runs first, so its writes are in the document before the budget id is filled.
		BudgetCommonUtils.fillOperCode(importDocument);
		
		BudgetCommonUtils.fillBudgetId(importDocument, referenceSource, budgetSource, importResult);		
		
	}
}
