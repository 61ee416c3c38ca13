/*
 * Resolves a budget calendar row to database ids. REQUIRED_FIELDS is exposed as the
 * required-for-validation list. In the prepare phase the budget is found by name and payment date.
 * A section is then chosen, the budget code is looked up within that section and the budget's
 * reference, and ID and BUDGET_ID are written back.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.phase.Fields;
import com.melrinia.imp.core.phase.FieldsType;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.source.IBudgetSource;
import com.melrinia.imp.core.source.IReferenceSource;
import com.melrinia.imp.core.utils.ImportUtils;

import java.util.Arrays;
import java.util.List;

@Bean
public class BudgetCalendarContentPrepareHandler {

	@Fields(FieldsType.REQUIRED_FOR_VALIDATION_FIELDS)
	public static final List<String> REQUIRED_FIELDS = Arrays.asList(
			"BUDGET_NAME", "PAYMENT_DATE", "BUDGET_CODE", "SUM_LIMIT");

	@Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
	public void prepareContent(@Inject ImportDocument content,
			@Inject IReferenceSource referenceSource, @Inject IBudgetSource budgetSource) {

		// Incoming ids are cleared first, so a row whose budget is not found leaves this phase
		// without either id.
		content.remove("ID");
		content.remove("BUDGET_ID");

		InfTopic budget = BudgetCommonUtils.getBudget(referenceSource,
				content.get("BUDGET_NAME"),
				ImportUtils.parseDate(content.get("PAYMENT_DATE")));
		if (budget == null)
			return;
 
		String budgetId = budget.get("ID");
		String sectionId;

		// An empty SECTION falls back to the budget's default expense section. Otherwise the
		// section is looked up by name.
		if (ImportUtils.isEmpty(content.get("SECTION"))) {
			sectionId = BudgetCommonUtils.getDefaultBudgetSectionId(
					budgetSource,
					budgetId,
					BudgetSectionType.EXPENSE);
		} else {
			sectionId = BudgetCommonUtils.getBudgetSectionId(
					budgetSource,
					budgetId,
					content.get("SECTION"),
					null);
		}

		// The code is searched in the chosen section and under the budget's REF_ID.
		InfTopic budgetCode = BudgetCommonUtils.getBudgetCode(
				referenceSource, sectionId, budget.get("REF_ID"),
				content.get("BUDGET_CODE"));

		content.put("ID", budgetCode.get("ID"));
		content.put("BUDGET_ID", budgetId);
	}
}
