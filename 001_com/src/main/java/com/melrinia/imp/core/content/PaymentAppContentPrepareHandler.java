/*
 * Fills the payer bank name and bank account from the payer BIC, then resolves the document's
 * budget indicator ID as an expense-section budget.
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
import com.melrinia.imp.core.utils.ImportUtils;

/**
 * Заполнение наименования банка и счета банка по бику плательщика
 */
@Bean
public class PaymentAppContentPrepareHandler {

    @Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
    public void prepareContent(@Inject ImportDocument document,
                               @Inject ImportResult result,
                               @Inject IReferenceSource referenceSource,
                               @Inject IBudgetSource budgetSource,
                               @Inject BankInfoCorrector bankInfoCorrector) {

        // A BIC that ImportUtils.isEmpty treats as empty leaves both bank fields untouched, but
        // the budget ID lookup below still runs.
        final String bic = document.get("PAYER_BANK_BIC");
        if ("0".equals(bic)) {
            // Нулевой БИК означает кассу
            document.put("PAYER_BANK_NAME", "Касса");
            // The bank account is set to an empty string rather than removed, and no BIC lookup is
            // made in this case.
            document.put("PAYER_BANK_ACC", "");
        } else if (!ImportUtils.isEmpty(bic)) {
            // Поиск по бику заполняет поля: PAYER_BANK_NAME, PAYER_BANK_ACC
            bankInfoCorrector.apply("PAYER_BANK_BIC", "PAYER_BANK_NAME", "PAYER_BANK_ACC");
        }

        // Получаем идентификатор бюджетного показателя
        BudgetCommonUtils.fillBudgetId(document, referenceSource, budgetSource, result, true, BudgetSectionType.EXPENSE);
    }

}
