/*
 * Converts a budget item record between its content array and the "budget_item" record format
 * through RecordConverter. It orders items by the long value held at content index 12.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DocumentContent;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.RecordConverter;

public class BudgetItemInfo extends ClientRef implements Comparable {
    
    @Override
    public DocumentContent toDocumentContent() {
        return RecordConverter.buildRecord("budget_item", content);
    }
    
    @Override
    public KeyValueContent toDefaultContentWithNames() {
        return RecordConverter.buildRecord("budget_item", content).toKeyValueContent();
    }
    
    @Override
    public void fromDefaultContntent(KeyValueContent kv) {
        this.content = RecordConverter.fromRecord("budget_item", kv);
    }
    
    /**
     * Both this and o must be BudgetItemInfo objects with a non-null Long at content[12], or the
     * cast or unboxing throws. For example, 5 against 9 gives -1, and equal values give 0.
     */
    @Override
    public int compareTo(Object o) {
        long p1 = ((Long) content[12]);
        long p2 = ((Long) ((BudgetItemInfo)o).content[12]);
        return p1 < p2 ? -1 : (p1 == p2 ? 0 : 1);
    }    
}
