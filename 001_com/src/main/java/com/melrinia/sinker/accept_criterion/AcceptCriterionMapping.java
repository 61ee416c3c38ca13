/*
 * Maps a document type string to the set of acceptance-control criterion types that apply to it;
 * the map is filled once in a static block and read only through getCriterionTypes.
 */
package com.melrinia.sinker.accept_criterion;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AcceptCriterionMapping {

    /**
     * Keys are exact document type strings; each value is its own HashSet, built anew before each
     * put, so no two document types share a set.
     */
    private static Map<String, Set<CriterionType>> docType2CriterionTypes = new HashMap<>();

    static {
        Set<CriterionType> types = new HashSet<>();
        types.add(CriterionType.FORCE_ACCEPT);
        types.add(CriterionType.CONTRACT_NUM_EMPTY);
        types.add(CriterionType.CONTRACT_STATE_INVALID);
        types.add(CriterionType.CONTRACT_DETAILS_INVALID);
        types.add(CriterionType.CONTRACT_DATE_INVALID);
        types.add(CriterionType.CONTRACT_EXCESS);
        types.add(CriterionType.RCPT_BANK_NOT_IN_WHITE_LIST);
        types.add(CriterionType.RCPT_BANK_IN_BLACK_LIST);
        types.add(CriterionType.RCPT_NOT_IN_WHITE_LIST);
        types.add(CriterionType.RCPT_IN_BLACK_LIST);
        types.add(CriterionType.LIMIT_EXCESS);
        types.add(CriterionType.ACCEPT_RULE);
        docType2CriterionTypes.put("doc/payment", types);

        types = new HashSet<>();
        types.add(CriterionType.FORCE_ACCEPT);
        docType2CriterionTypes.put("doc/payment_app", types);

        types = new HashSet<>();
        types.add(CriterionType.BUDGET_ITEM_EXCESS);
        types.add(CriterionType.BUDGET_ITEM_FORCE_ACCEPT);
        docType2CriterionTypes.put("doc/budget_expense_list", types);

        types = new HashSet<>();
        types.add(CriterionType.LIMIT_EXCESS);
        types.add(CriterionType.ACCEPT_RULE);
        docType2CriterionTypes.put("doc/currency_payment", types);
    }

    public static Set<CriterionType> getCriterionTypes(String docType) {
        Set<CriterionType> result = docType2CriterionTypes.get(docType);
        // An unknown or null docType yields an immutable empty set instead of null, while a known
        // one returns the stored set itself; for example, doc/currency_payment gives LIMIT_EXCESS
        // and ACCEPT_RULE.
        return (result == null) ? Collections.emptySet() : result;
    }
}
