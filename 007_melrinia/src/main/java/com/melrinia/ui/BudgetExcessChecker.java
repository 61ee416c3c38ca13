/*
 * Flags budget overspending for a document. For each record in its ITEMS list, it loads earlier
 * budget items from the database. It keeps only those whose content[6] is 1 and whose content[3]
 * is set, and groups them by budget id and the int from content[12]. Each group's AmountRow takes
 * its accounts and limits from the first such earlier item, and the record's amount is added to
 * its balance. A second pass turns every row whose balance plus credit exceeds its debit into a
 * BUDGET_ITEM_EXCESS criterion, in the TreeMap's key order.
 */
package com.melrinia.ui;

import com.melrinia.sinker.accept_criterion.Criterion;
import com.melrinia.sinker.accept_criterion.CriterionType;
import com.melrinia.sinker.accept_criterion.checker.budget_item.BudgetItemKey;

import com.melrinia.util.DatabaseSession;

import com.melrinia.document.DocumentContent;

import com.melrinia.sinker.BudgetItemQueries;
import com.melrinia.sinker.core.BudgetItemInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Проверщик расходования бюджета
 * 
 */
public class BudgetExcessChecker implements ExportQuery {
    
    public List query(DatabaseSession dtoSession, DocumentContent doc)
    throws Exception {
        // строки по бюджетных статьям, используем treeMap для сортированного
        // возвращения результатов
        Map budgets = new TreeMap();
        
        for (int i = 0; i < doc.getFieldRecordCount("ITEMS"); i++) {
            DocumentContent item = doc.getFieldRecord("ITEMS", i);            
            String code = item.getValueByName("ITEM_CODE");
            // Both ids must parse as longs; a missing or non-numeric value throws
            // NumberFormatException out of query.
            long id = Long.parseLong(item.getValueByName("ITEM_BUDGET_ID"));
            long section = Long.parseLong(item.getValueByName("ITEM_SECTION_ID"));
            // найдем расходные данный по статье
            BudgetItemInfo[] prevItems = BudgetItemQueries.findEarlierItems(
                dtoSession, id, code, section
            );
        
            // The amount must be a valid decimal string; otherwise the BigDecimal constructor
            // throws and the whole query fails.
            BigDecimal amount = new BigDecimal(item.getValueByName("ITEM_AMOUNT"));
        
            for (int j = 0; j < prevItems.length; j++) {
                BudgetItemInfo prevItem = prevItems[j];
                // content[6] must hold a Long; a null there fails on unboxing before the filter
                // below can skip the item.
                int prevType = ((Long) prevItem.content[6]).intValue();
                Object prevAmount = prevItem.content[3];
                
                // берем только расходные документы с указанным видом
                if (prevAmount == null || prevType != 1) {
                    continue;
                }
                
                int user = ((Long) prevItem.content[12]).intValue();
                BudgetItemKey key = new BudgetItemKey(id, user);
                // TreeMap orders rows by BudgetItemKey, so keys must be mutually comparable or the
                // lookup throws ClassCastException.
                AmountRow row = (AmountRow) budgets.get(key);
                
                if (row == null) {
                    row = new AmountRow();
                    row.debitAccount = (String) prevItem.content[1];
                    row.creditAccount = (String) prevItem.content[2]; 
                    row.debitAmount = (BigDecimal) prevAmount;
                    // Credit is the sum of content[5] and content[4]; both must be non-null
                    // BigDecimals.
                    row.creditAmount = ((BigDecimal) prevItem.content[5]).add(
                        (BigDecimal) prevItem.content[4]
                    );
                    row.balance = BigDecimal.ZERO;
                    budgets.put(key, row);
                }

                // The record's amount is added once per qualifying earlier item, so two such items
                // with the same key add it twice.
                row.balance = row.balance.add(amount);                
            }
        }
        
        List result = new ArrayList();
        
        for (Iterator it = budgets.values().iterator(); it.hasNext(); ) {
            AmountRow row = (AmountRow) it.next();
            BigDecimal excess = row.balance.add(row.creditAmount);
            
            // Example: debit 100, content[5] 30 and content[4] 20 give credit 50; one record of 60
            // gives balance 60, so the excess of 110 is over 100 and the criterion carries 10.
            if (excess.compareTo(row.debitAmount) > 0) {
                Criterion criterion 
                    = new Criterion(CriterionType.BUDGET_ITEM_EXCESS);
                
                criterion.setBudgetItemCode(row.debitAccount);
                criterion.setBudgetItemDescription(row.creditAccount);
                criterion.setExcessAmount(excess.subtract(row.debitAmount));
                result.add(criterion);
            }
        }
        
        return Collections.unmodifiableList(result);
    }
    
}
