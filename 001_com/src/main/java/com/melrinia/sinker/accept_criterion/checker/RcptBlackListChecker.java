/*
 * Plugs black-list rules into the recipient-list search driven by AbstractRcptListChecker. It
 * configures list type 0, adds a RCPT_IN_BLACK_LIST criterion for each match passed to
 * processMatch, and adds nothing on the no-match path.
 */
package com.melrinia.sinker.accept_criterion.checker;

import com.melrinia.sinker.accept_criterion.Criterion;
import com.melrinia.sinker.accept_criterion.CriterionType;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.RcptControlListRecipientsInfo;

import java.util.List;

public class RcptBlackListChecker extends AbstractRcptListChecker {
    @Override
    protected RcptListConfig getRcptListConfig() {
        // black list type
        return new RcptListConfig(0);
    }

    @Override
    protected SearchAction processMatch(List<Criterion> result, TypedContent content,
                                        RcptControlListRecipientsInfo recipientInfo, String listName) {
        result.add(makeCriterion(content, listName));
        // Unlike the STOP of the white-list variant, CARRY_ON lets further matches reach this
        // method, each adding its own criterion with its list name.
        return SearchAction.CARRY_ON;
    }

    @Override
    protected void processNoMatchFound(List<Criterion> result, TypedContent content) {
        //do nothing;
    }

    private Criterion makeCriterion(TypedContent content, String listName) {
        Criterion criterion = new Criterion(CriterionType.RCPT_IN_BLACK_LIST);
        criterion.setBlackListName(listName);

        // The recipient name comes from the rcpt_name meta value; recipientInfo is not used.
        String rcptName = content.getMetaValue("rcpt_name");
        criterion.setRcptName(rcptName);
        return criterion;
    }
}
