/*
 * Collects force-accept criteria for the budget items listed in the document's ITEMS records. For
 * each record it parses the budget id, code and section id, fetches matching earlier items through
 * BudgetItemQueries.findEarlierItems, and makes a BUDGET_ITEM_FORCE_ACCEPT Criterion for each
 * flagged one, carrying that item's code and description. A TreeMap keyed by BudgetItemKey keeps
 * one criterion per budget id and section, and its values are returned as a read-only list.
 */
package com.melrinia.ui;

import com.melrinia.sinker.accept_criterion.Criterion;
import com.melrinia.sinker.accept_criterion.CriterionType;
import com.melrinia.sinker.accept_criterion.checker.budget_item.BudgetItemKey;

import com.melrinia.util.DatabaseSession;

import com.melrinia.document.DocumentContent;

import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.BudgetItemQueries;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BudgetItemLoader implements ExportQuery {
    public BudgetItemLoader() {
    }

    @Override
    public List query(DatabaseSession session, DocumentContent doc) throws Exception {
        Map loaded = new TreeMap();

        for (int i = 0; i < doc.getFieldRecordCount("ITEMS"); ++i) {
            DocumentContent items = doc.getFieldRecord("ITEMS", i);

            // A missing or non-numeric id throws NumberFormatException, which ends the whole
            // query.
            long budgetItemId = Long.parseLong(items.getValueByName("ITEM_BUDGET_ID"));
            Iterator itemLoader = Arrays.asList(BudgetItemQueries.findEarlierItems(
                    session, budgetItemId, items.getValueByName("ITEM_CODE"),
                    Long.parseLong(items.getValueByName("ITEM_SECTION_ID")))).iterator();

            while (itemLoader.hasNext()) {
                BudgetItemInfo itemInfo = (BudgetItemInfo) itemLoader.next();
                // Only the exact string "1" counts as flagged; null or any other value skips the
                // item.
                String fact = (String) itemInfo.content[17];
                int sectionWithBudgetItem = ((Long) itemInfo.content[12]).intValue();
                // The key pairs the record's own budget id with the section taken from the found
                // item.
                BudgetItemKey key = new BudgetItemKey(budgetItemId, sectionWithBudgetItem);
                // The first flagged item for a key wins; later items with the same key are
                // ignored.
                if ("1".equals(fact) && !loaded.containsKey(key)) {
                    Criterion c = new Criterion(CriterionType.BUDGET_ITEM_FORCE_ACCEPT);
                    c.setBudgetItemCode((String) itemInfo.content[1]);
                    c.setBudgetItemDescription((String) itemInfo.content[2]);
                    loaded.put(key, c);
                }
            }
        }

        // Values come out in the map's key order, and with no ITEMS records the list is empty.
        return Collections.unmodifiableList(new ArrayList(loaded.values()));
    }
}
