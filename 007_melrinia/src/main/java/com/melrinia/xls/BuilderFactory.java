/*
 * Picks the builder for an export type name. The name is matched case-insensitively against
 * BUILDER_TYPES, and its position selects DoclistBuilder or ReportBuilder. For example, "REPORT"
 * matches position 1 and yields a ReportBuilder, while an unknown or null name throws
 * IllegalArgumentException.
 */
package com.melrinia.xls;

import java.util.Map;

public class BuilderFactory {

    /**
     * Positions here must agree with DOC_LIST_INDEX and REPORT_INDEX; reordering the array alone
     * would swap the builders.
     */
    private static final String BUILDER_TYPES[] = {"doc_list", "report"};
    private static final int DOC_LIST_INDEX = 0;
    private static final int REPORT_INDEX = 1;

    public static IBuilder getBuilder(Object source, String type, Map params) {
        int idx = -1;
        for (int i = 0; i < BUILDER_TYPES.length; i++) {
            if (BUILDER_TYPES[i].equalsIgnoreCase(type)) {
                idx = i;
                break;
            }
        }
        if (-1 == idx) {
            throw new IllegalArgumentException("Unsupported export data type: " + type);
        }
        switch (idx) {
            case DOC_LIST_INDEX:
                return new DoclistBuilder(source, params);
            case REPORT_INDEX:
                return new ReportBuilder(source, params);
        }
        return null;
    }
}
