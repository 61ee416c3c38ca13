/*
 * Prepares an expense-list transaction document whose payer must be an enabled cash-box account.
 * Any other payer BIC, or an account not found enabled in ext_accounts, adds an ERROR record and
 * stops processing. Otherwise the document's number and date are copied into the primary-document
 * fields, the operation type defaults to expense, the operation code is formatted, and item budget
 * and section ids are filled using expense-type sections.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.objects.ImportResult;
import com.melrinia.imp.core.objects.ImportResultState;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.source.IBudgetSource;
import com.melrinia.imp.core.source.IReferenceSource;
import com.melrinia.imp.core.utils.ImportUtils;

@Bean
public class BudgetExpenseListTransactionsCreateContentPrepareHandler {

    // Касса
    private static final String CASH_BOX = "0";

    @Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
    public void prepareContent(@Inject ImportDocument document,
                               @Inject ImportResult result,
                               @Inject IReferenceSource referenceSource,
                               @Inject IBudgetSource budgetSource) {

        String bankBic = document.get("PAYER_BANK_BIC");
        String account = document.get("PAYER_ACCOUNT");

        // Допускается только счет типа "Касса"
        if (!CASH_BOX.equals(bankBic)) {
            // This check runs before the account lookup; on either failure the method returns at
            // once, so no primary fields, operation type or budget ids are filled.
            result.addRecord(new ImportResult("PAYER_BANK_BIC", ImportResultState.ERROR, "Указанный внешний счет не является счетом типа \"Касса\""));
            return;
        }
        if (!checkExtAccount(account, bankBic, referenceSource)) {
            result.addRecord(new ImportResult("PAYER_ACCOUNT", ImportResultState.ERROR, "Счет " + account + " не принадлежит предприятию"));
            return;
        }

        // Номер и дата ссылочного документа те же, что и у основанного на нем документа
        document.put("PRIMARY_NUM_DOC", document.get("NUM_DOC"));
        document.put("PRIMARY_DATE_DOC", document.get("DATE_DOC"));

        // Тип операции по умолчанию (Расход)
        if (ImportUtils.isEmpty(document.get("OPER_TYPE"))) {
            // Only an empty OPER_TYPE is replaced; a type already present in the document is kept.
            document.put("OPER_TYPE", "-1");
        }

        BudgetCommonUtils.fillOperCode(document);

        // Passing false means items without ITEM_SECTION get no section id, and named sections are
        // matched among expense sections only.
        BudgetCommonUtils.fillBudgetId(document, referenceSource, budgetSource, result, false, BudgetSectionType.EXPENSE);
    }

    private boolean checkExtAccount(String account, String bankBic, IReferenceSource referenceSource) {
        // The account must exist in ext_accounts for the given BIC with ENABLED "1"; an empty
        // topic means it does not.
        InfFilter filter = new InfFilter();
        filter.put("BIC", bankBic);
        filter.put("ACCOUNT", account);
        filter.put("ENABLED", "1");

        InfTopic topic = referenceSource.getReferenceTopic("ext_accounts", filter);

        return !topic.isEmpty();
    }

}
