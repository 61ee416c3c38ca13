/*
 * Flags each top-level budget item whose limit would be exceeded by a document's expense lines.
 * For every line in ITEMS it parses the budget and section ids and loads the item with its parents
 * through BudgetItemUtils. It then adds the line amount to a running total for each level-1
 * ancestor that has a limit, keyed by budget id and left key. A second pass adds each item's
 * blocked amounts to its total and compares the result against the limit. It emits one
 * BUDGET_ITEM_EXCESS criterion per overrun, in key order.
 */
package com.melrinia.sinker.accept_criterion.checker.budget_item;

import com.melrinia.pc_banking.engine.BudgetItemUtils;
import com.melrinia.sinker.accept_criterion.Criterion;
import com.melrinia.sinker.accept_criterion.CriterionType;
import com.melrinia.sinker.accept_criterion.ICriterionChecker;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import org.apache.commons.lang.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Класс для проверки на превышение сверх одного из лимитов
 */
public class BudgetItemExcessChecker implements ICriterionChecker {
    @Override
    public List<Criterion> checkContent(IJeevesDao clientDao, TypedContent content) throws Exception {
        // The TreeMap relies on BudgetItemKey.compareTo, so lines from different leaves under the
        // same level-1 item share one entry and their amounts accumulate.
        final Map<BudgetItemKey, ExpensesInfo> sums = new TreeMap<>();
        for (TypedContent item : content.getListField("ITEMS")) {
            String budgetIdStr = item.get("ITEM_BUDGET_ID");
            // A missing budget id aborts the whole check; the budget name, when present, is only
            // added to the message.
            if (StringUtils.isEmpty(budgetIdStr)) {
                String budgetName = item.get("ITEM_BUDGET_NAME");
                budgetName = StringUtils.isEmpty(budgetName) ? "" : " с наименованием \"" + budgetName + "\"";
                throw new Exception("Не найден идентификатор для бюджета" + budgetName);
            }
            // A non-numeric id string makes Long.parseLong throw NumberFormatException, which also
            // aborts the check.
            long budgetId = Long.parseLong(budgetIdStr);
            String code = item.get("ITEM_CODE");
            String sectionIdStr = item.get("ITEM_SECTION_ID");
            if (StringUtils.isEmpty(sectionIdStr)) {
                throw new Exception("Не найден идентификатор аналитического разреза");
            }
            long sectionId = Long.parseLong(sectionIdStr);

            BudgetItemInfo[] chain = BudgetItemUtils.loadItemAndParents(clientDao, budgetId, code, sectionId);
            BigDecimal amount = new BigDecimal(item.get("ITEM_AMOUNT"));
            // Only chain entries whose element 6 is 1 and whose limit (element 3) is non-null
            // collect amounts; other ancestors are skipped.
            for (BudgetItemInfo budgetItem : chain) {
                int level = ((Long) budgetItem.content[6]).intValue();
                BigDecimal limit = (BigDecimal) budgetItem.content[3];
                if (limit != null && level == 1) {
                    int leftKey = ((Long) budgetItem.content[12]).intValue();
                    BudgetItemKey budgetKey = new BudgetItemKey(budgetId, leftKey);
                    ExpensesInfo expensesInfo = sums.get(budgetKey);
                    // Limit, code, description and blocked sum are captured only the first time a
                    // key is seen; later lines just add to docSum.
                    if (expensesInfo == null) {
                        expensesInfo = new ExpensesInfo();
                        expensesInfo.code = (String) budgetItem.content[1];
                        expensesInfo.codeDescription = (String) budgetItem.content[2];
                        expensesInfo.limitSum = limit;

                        BigDecimal blockedAmount = (BigDecimal) budgetItem.content[5];
                        BigDecimal blockedPaperAmount = (BigDecimal) budgetItem.content[4];
                        // The blocked total is the sum of elements 5 and 4 of the item content.
                        expensesInfo.blockedSum = blockedAmount.add(blockedPaperAmount);

                        expensesInfo.docSum = BigDecimal.ZERO;
                        sums.put(budgetKey, expensesInfo);
                    }
                    expensesInfo.docSum = expensesInfo.docSum.add(amount);
                }
            }
        }

        final List<Criterion> result = new ArrayList<>();
        for (ExpensesInfo info : sums.values()) {
            final BigDecimal docsAndBlockedSum = info.docSum.add(info.blockedSum);
            // Example: limit 1000, blocked 300, and two lines of 400 and 500 give 1200, which
            // exceeds 1000 and yields an excess of 200; a total equal to the limit is not flagged.
            if (docsAndBlockedSum.compareTo(info.limitSum) > 0) {
                Criterion criterion = new Criterion(CriterionType.BUDGET_ITEM_EXCESS);
                criterion.setBudgetItemCode(info.code);
                criterion.setBudgetItemDescription(info.codeDescription);
                criterion.setExcessAmount(docsAndBlockedSum.subtract(info.limitSum));
                result.add(criterion);
            }
        }

        // The list is unmodifiable, so callers cannot add or remove criteria.
        return Collections.unmodifiableList(result);
    }

    static class ExpensesInfo {
        private String code;
        private String codeDescription;
        private BigDecimal limitSum;
        private BigDecimal blockedSum;
        private BigDecimal docSum;

        private ExpensesInfo() {}
    }
}
