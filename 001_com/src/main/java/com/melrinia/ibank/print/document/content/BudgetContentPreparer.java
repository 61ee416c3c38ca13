/*
 * Builds the BUDGET_CODES table for a budget document. It loads every budget code of the reference
 * set named by BUDGET_CODES_REF_ID and indexes them by id. For each BUDGET_ITEM row it looks up
 * the code and its section, and builds a display map of section name, indented code, limits and
 * +/- flags. Any failure while building the rows is passed to service.createException and
 * rethrown. The rows are then sorted: non-debit sections first, then default sections before
 * others, then by item name.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p> Content preparer for <b>Budget</b> documents. </p>
 */
public class BudgetContentPreparer implements IBankDataContentPreparer {

    /**
     * Fixed display strings put into the template for state, the +/- flags and the section-type
     * suffix.
     */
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
    public void prepareContent(final IExportService service, final InfExportDocument doc, Map<String, Object> model) {
        List<Map<String, Object>> budgetCodes = new ArrayList<>();
        InfBudgetCode tmpItem;
        InfBudgetCodeSection tmpSection;
        try {
            List<InfBudgetCode> budgetCodesFull = service.getBudgetCodesByRefId(((Number) doc.get("BUDGET_CODES_REF_ID")).longValue());
            Map<Long, InfBudgetCode> currentBudgetCodes = new HashMap<>();
            // If two codes share an id, the later one in the list replaces the earlier one.
            for (InfBudgetCode item : budgetCodesFull) {
                currentBudgetCodes.put(item.getId(), item);
            }
            InfExportContentList _exportContentList = doc.getList("BUDGET_ITEM");
            for (InfExportContent content : _exportContentList) {
                Map<String, Object> inf = new HashMap<>();
                // An item id missing from the reference set yields null here. The following
                // getBudgetCodeSection call then fails, and the catch rethrows it through the
                // service.
                tmpItem = currentBudgetCodes.get(((Number) content.get("BUDGET_ITEM_ID")).longValue());
                tmpSection = tmpItem.getBudgetCodeSection();
                // The suffix is chosen by comparing the section type with the service's DEBIT
                // code; every other type is labelled as receipts.
                inf.put("ITEM_NAME", tmpSection.getName() + (tmpSection.getType() == service.getBudgetSectionTypeCode("DEBIT") ? DEBIT : CREDIT));
                inf.put("HAS_PARENT", tmpItem.hasParent());
                inf.put("CODE" , makeChildIndentForPrint(tmpItem.getCode(), tmpItem.getLevel()));
                inf.put("DESCRIPTION", content.get("DESCRIPTION"));
                inf.put("SUM_LIMIT", content.get("SUM_LIMIT"));
                // The check uses BigInteger.ONE.equals, so only a BigInteger 1 counts as active; a
                // Long or Integer 1 would print as blocked. CHECK_LIMIT follows the same rule.
                inf.put("STATE", BigInteger.ONE.equals(content.get("STATE")) ? ACTIVE : BLOCKED);
                inf.put("CONTROL", BigInteger.ONE.equals(content.get("CHECK_LIMIT")) ? PLUS : MINUS);
                // The identity comparison with Boolean.TRUE gives "+" only for that boxed
                // instance; null or any other value prints "-".
                inf.put("FORCE_ACCEPT", content.get("FORCE_ACCEPT") == Boolean.TRUE ? PLUS : MINUS);
                // IS_DEFAULT and TYPE are stored so the comparator below can read them back from
                // the row maps.
                inf.put("IS_DEFAULT", tmpSection.isDefault());
                inf.put("TYPE", tmpSection.getType());
                budgetCodes.add(inf);
            }
        } catch (Exception e) {
            throw service.createException(e);
        }
        // Окончательная сортировка
        Collections.sort(budgetCodes, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                // TYPE was boxed when put, and the cast unboxes it; ordering between two types is
                // decided only by whether o2 is the DEBIT type.
                int type1 = (int) o1.get("TYPE");
                int type2 = (int) o2.get("TYPE");
                if (type1 != type2) {
                    // If o2 is the debit section, o1 sorts before it; otherwise o1 sorts after.
                    // With exactly one non-debit type, receipts therefore precede debits.
                    if (type2 == service.getBudgetSectionTypeCode("DEBIT")) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
                Boolean default1 = (Boolean) o1.get("IS_DEFAULT");
                Boolean default2 = (Boolean) o2.get("IS_DEFAULT");
                if (!default1.equals(default2)) {
                    // A default row goes first: if o2 is default and o1 is not, o1 is placed after
                    // it.
                    return default2 ? 1 : -1;
                }
                String name1 = (String) o1.get("ITEM_NAME");
                String name2 = (String) o2.get("ITEM_NAME");
                // Names are compared with String.compareTo, which orders by character code and
                // ignores locale.
                return name1.compareTo(name2);
            }
        });
        model.put("BUDGET_CODES", budgetCodes);
    }

    /**
     * Prefixes the code with one space per level, so level 2 and code "101" give "  101". A level
     * of 0 or below adds no spaces.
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
