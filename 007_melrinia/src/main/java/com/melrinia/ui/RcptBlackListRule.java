package com.melrinia.ui;

import com.melrinia.sinker.accept_criterion.Criterion;
import com.melrinia.sinker.accept_criterion.CriterionType;

import com.melrinia.document.DocumentContent;

import java.util.List;

/**
 * Проверка по черным спискам получателей: one RCPT_IN_BLACK_LIST criterion for each black list
 * that holds the recipient.
 */
public class RcptBlackListRule extends ControlListFilter {

    protected ProcessingStatus handleMatch(List rcpts, DocumentContent request, DocumentContent rcpt, String listName) {
        Criterion criterion = new Criterion(CriterionType.RCPT_IN_BLACK_LIST);
        criterion.setBlackListName(listName);
        criterion.setRcptName(MetaResources.getText(request, "rcpt_name"));
        rcpts.add(criterion);
        return ProcessingStatus.CARRY_ON;
    }

    protected void addFallbackRecipient(List rcpts, DocumentContent request) {
        // a recipient on no black list passes
    }

    protected FilterSettings getSettings() {
        return new FilterSettings(0);
    }
}
