package com.melrinia.ui;

import com.melrinia.sinker.accept_criterion.Criterion;
import com.melrinia.sinker.accept_criterion.CriterionType;

import com.melrinia.document.DocumentContent;

import java.util.List;

/**
 * Проверка по белым спискам получателей: RCPT_NOT_IN_WHITE_LIST, когда получатель не найден ни
 * в одном белом списке. Without white lists nothing is reported.
 */
public class RcptWhiteListRule extends ControlListFilter {

    protected ProcessingStatus handleMatch(List rcpts, DocumentContent request, DocumentContent rcpt, String listName) {
        // one white list holding the recipient is enough
        return ProcessingStatus.STOP;
    }

    protected void addFallbackRecipient(List rcpts, DocumentContent request) {
        Criterion criterion = new Criterion(CriterionType.RCPT_NOT_IN_WHITE_LIST);
        criterion.setRcptName(MetaResources.getText(request, "rcpt_name"));
        rcpts.add(criterion);
    }

    protected FilterSettings getSettings() {
        return new FilterSettings(1);
    }
}
