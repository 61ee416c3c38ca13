/*
 * Finds the budget items that require forced acceptance for a document's expense lines. For each
 * line in ITEMS it parses the budget and section ids and loads the item and its parents. Every
 * chain entry whose element 17 equals "1" yields one BUDGET_ITEM_FORCE_ACCEPT criterion carrying
 * its code and description. A TreeMap keyed by budget id and left key keeps a single criterion per
 * item even when several lines share an ancestor, and returns the criteria in key order.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BudgetItemForceAcceptChecker implements ICriterionChecker {
    @Override
    public List<Criterion> checkContent(IJeevesDao clientDao, TypedContent content) throws Exception {
        final Map<BudgetItemKey, Criterion> criteria = new TreeMap<>();
        for (TypedContent item : content.getListField("ITEMS")) {
            String budgetIdStr = item.get("ITEM_BUDGET_ID");
            // Missing ids throw before any lookup, so one bad line fails the whole check.
            if (StringUtils.isEmpty(budgetIdStr)) {
                String budgetName = item.get("ITEM_BUDGET_NAME");
                budgetName = StringUtils.isEmpty(budgetName) ? "" : " с наименованием \"" + budgetName + "\"";
                throw new Exception("Не найден идентификатор для бюджета" + budgetName);
            }
            long budgetId = Long.parseLong(budgetIdStr);
            String code = item.get("ITEM_CODE");
            String sectionIdStr = item.get("ITEM_SECTION_ID");
            if (StringUtils.isEmpty(sectionIdStr)) {
                throw new Exception("Не найден идентификатор аналитического разреза");
            }
            long sectionId = Long.parseLong(sectionIdStr);

            BudgetItemInfo[] chain = BudgetItemUtils.loadItemAndParents(clientDao, budgetId, code, sectionId);
            for (BudgetItemInfo budgetItem : chain) {
                String isForceAccept = (String) budgetItem.content[17];
                int leftKey = ((Long) budgetItem.content[12]).intValue();
                BudgetItemKey budgetKey = new BudgetItemKey(budgetId, leftKey);
                // The literal is compared first, so a null flag simply does not match; the
                // containsKey test keeps the first criterion created for a key.
                if ("1".equals(isForceAccept) && !criteria.containsKey(budgetKey)) {
                    Criterion criterion = new Criterion(CriterionType.BUDGET_ITEM_FORCE_ACCEPT);
                    criterion.setBudgetItemCode((String) budgetItem.content[1]);
                    criterion.setBudgetItemDescription((String) budgetItem.content[2]);
                    criteria.put(budgetKey, criterion);
                }
            }
        }

        return Collections.unmodifiableList(new ArrayList<>(criteria.values()));
    }
}
