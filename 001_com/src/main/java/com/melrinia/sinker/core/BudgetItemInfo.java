/*
 * Client-scheme reference record of type budget_item that sorts by the Long held in content slot
 * 12.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

@Ref(type = "budget_item", scheme = RefUpdateScheme.TUS_CLIENT)
public class BudgetItemInfo extends ContentRef implements Comparable { 

    /**
     * Сортировка по значению поля с индексом 12.
     */
    @Override
    public int compareTo(Object obj) {
        // Both records need a non-null Long at index 12 of content.
        return ((Long)content[12]).compareTo((Long)((BudgetItemInfo)obj).content[12]);
    }
}
