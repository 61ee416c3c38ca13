/*
 * Supplies white-list rules to AbstractRcptListChecker's recipient search using list type 0's
 * counterpart, type 1. A match adds nothing, and the no-match path adds one RCPT_NOT_IN_WHITE_LIST
 * criterion.
 */
package com.melrinia.sinker.accept_criterion.checker;

import com.melrinia.sinker.accept_criterion.Criterion;
import com.melrinia.sinker.accept_criterion.CriterionType;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.RcptControlListRecipientsInfo;

import java.util.List;

public class RcptWhiteListChecker extends AbstractRcptListChecker{
    @Override
    protected RcptListConfig getRcptListConfig() {
        // white list type
        return new RcptListConfig(1);
    }

    @Override
    protected SearchAction processMatch(List<Criterion> result, TypedContent content,
                                        RcptControlListRecipientsInfo recipientInfo, String listName) {
        // One match is enough to accept the recipient, so STOP is returned without adding a
        // criterion.
        return SearchAction.STOP;
    }

    @Override
    protected void processNoMatchFound(List<Criterion> result, TypedContent content) {
        // Reached on the no-match path, this adds exactly one criterion naming the recipient from
        // the rcpt_name meta value.
        result.add(makeCriterion(content));
    }

    private Criterion makeCriterion(TypedContent content) {
        Criterion criterion = new Criterion(CriterionType.RCPT_NOT_IN_WHITE_LIST);
        String rcptName = content.getMetaValue("rcpt_name");
        criterion.setRcptName(rcptName);
        return criterion;
    }

}
