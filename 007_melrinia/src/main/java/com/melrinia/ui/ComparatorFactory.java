/*
 * Turns a semicolon-separated sort rule into a chained comparator when ExportTextUtils.isNotBlank
 * accepts the rule and the format is partial, machine or brief, or is standard with RUR currency;
 * every other case gets a DefaultComparator.
 */
package com.melrinia.ui;

import com.melrinia.ibank.export.ExportTextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ComparatorFactory {
    private static final List SUPPORTED_FORMATS = Arrays.asList("partial", "machine", "brief");
    
    public static Comparator create(String sortRule, String format, String currency)  {
        if (ExportTextUtils.isNotBlank(sortRule) && (SUPPORTED_FORMATS.contains(format)
                || ("standard".equals(format) && "RUR".equals(currency)))) {
            return parseSortKeys(sortRule);
        } else {
            return new DefaultComparator();
        }
    }

    private static Comparator parseSortKeys(String sortRule) {
        String[] sSortKeys = sortRule.split(";");
        List sortKeys = new ArrayList();
        for (int i = 0; i < sSortKeys.length; i++) {
            String sortKey = sSortKeys[i];
            // The first character of each key is split from the rest, so "Aamount" gives 'A' and
            // "amount"; an empty key between two semicolons makes charAt(0) throw.
            sortKeys.add(new SortKey(sortKey.charAt(0), sortKey.substring(1, sortKey.length())));
        } 
        return new ChainedComparator(sortKeys);
    }

}
