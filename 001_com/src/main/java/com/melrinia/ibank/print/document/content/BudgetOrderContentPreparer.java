/*
 * Builds the BUDGET_CODES table and the owner name for a budget order. It loads the budget codes
 * of the set named by BUDGET_CODES_REF_ID and indexes them by id. For each BUDGET_CODES row it
 * looks up the code and section and fills a display map with name, indented code, limit and +/-
 * flags. Rows stay in the document's list order without sorting. Errors while building the rows
 * are wrapped by service.createException.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfBudgetCode;
import com.melrinia.ibank.print.document.data.InfBudgetCodeSection;
import com.melrinia.ibank.print.document.data.InfExportContent;
import com.melrinia.ibank.print.document.data.InfExportContentList;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Content preparer for <b>BudgetOrder</b> documents.
 * </p>
 */

public class BudgetOrderContentPreparer implements IBankDataContentPreparer {

    private static final String ACTIVE = "Активна";
    private static final String BLOCKED = "Блокирована";
    private static final String PLUS = "+";
    private static final String MINUS = "-";
    private static final String DEBIT = " (списания)";
    private static final String CREDIT = " (поступления)";

    @Override
    public boolean isNeededToPrepare(IExportService service, InfExportDocument doc) {
        return true;
    }

    @Override
    public void prepareContent(final IExportService service, final InfExportDocument doc, final Map<String, Object> model) {
        // The rows come from the BUDGET_CODES list, and each row refers to a code through
        // BUDGET_CODE_ID, unlike the budget document's BUDGET_ITEM list.
        InfExportContentList _exportContentList = doc.getList("BUDGET_CODES");
        List<Map<String, Object>> budgetCodes = new ArrayList<>();
        try {
            // BUDGET_CODES_REF_ID must be a Number; null or another type throws and is rethrown
            // through createException.
            List<InfBudgetCode> budgetCodesFull = service.getBudgetCodesByRefId(((Number) doc.get("BUDGET_CODES_REF_ID")).longValue());
            Map<Long, InfBudgetCode> currentBudgetCodes = new HashMap<>();
            for (InfBudgetCode item : budgetCodesFull) {
                currentBudgetCodes.put(item.getId(), item);
            }
            for (InfExportContent content : _exportContentList) {
                Map<String, Object> inf = new HashMap<>();
                // An id not found among the loaded codes gives null, and the next line fails; the
                // catch turns that into the service's exception.
                InfBudgetCode tmpItem = currentBudgetCodes.get(((Number) content.get("BUDGET_CODE_ID")).longValue());
                InfBudgetCodeSection tmpSection = tmpItem.getBudgetCodeSection();
                // Sections whose type equals the service's DEBIT code get the debit suffix; all
                // others get the receipts suffix.
                inf.put("ITEM_NAME", tmpSection.getName() + (tmpSection.getType() == service.getBudgetSectionTypeCode("DEBIT") ? DEBIT : CREDIT));
                inf.put("HAS_PARENT", tmpItem.hasParent());
                inf.put("CODE" , makeChildIndentForPrint(tmpItem.getCode(), tmpItem.getLevel()));
                inf.put("DESCRIPTION", content.get("DESCRIPTION"));
                inf.put("SUM_LIMIT", content.get("SUM_LIMIT"));
                // Only a BigInteger equal to 1 prints as active or "+"; other numeric types
                // holding 1 do not match.
                inf.put("STATE", BigInteger.ONE.equals(content.get("STATE")) ? ACTIVE : BLOCKED);
                inf.put("CONTROL", BigInteger.ONE.equals(content.get("CHECK_LIMIT")) ? PLUS : MINUS);
                // FORCE_ACCEPT is "+" only when the value is the Boolean.TRUE instance itself.
                inf.put("FORCE_ACCEPT", content.get("FORCE_ACCEPT") == Boolean.TRUE ? PLUS : MINUS);
                budgetCodes.add(inf);
            }
        } catch (Exception e) {
            throw service.createException(e);
        }
        // Unlike the budget preparer, no IS_DEFAULT or TYPE keys are stored and the list is not
        // sorted.
        model.put("BUDGET_CODES", budgetCodes);
        // The owner name comes from the service and is added whether or not the list is empty.
        model.put("OWNER_NAME", service.getDocumentOwnerName(doc));

    }

    /**
     * One leading space per level before the code, so level 3 and "A1" give "   A1"; levels below
     * 1 leave the code unchanged.
     */
    private String makeChildIndentForPrint(String code, int level) {
        StringBuilder builder = new StringBuilder();
        for(int i = 1; i <= level; i++){
            builder.append(" ");
        }
        builder.append(code);
        return builder.toString();
    }
}
