/*
 * Compares a document's recipient INN and KPP with the counteragent details of the contract it
 * references. When they differ, it returns a list holding one CONTRACT_DETAILS_INVALID criterion;
 * otherwise the list is empty. Documents with no contract number, no contract identifier or
 * IS_CHARGE equal to "1" are not checked.
 */
package com.melrinia.ui;

import com.melrinia.sinker.accept_criterion.Criterion;
import com.melrinia.sinker.accept_criterion.CriterionType;

import com.melrinia.util.ObjectQuery;

import com.melrinia.util.DatabaseSession;

import com.melrinia.document.DocumentContent;

import com.melrinia.sinker.core.Contract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContractDetailsQuery implements ExportQuery {

    public List query(DatabaseSession session, DocumentContent doc) throws Exception {
        if (! shouldCheck(doc)) {
            return Collections.EMPTY_LIST;
        }
        String contractIdStr = doc.getValueByName("CONTRACT_ID");
        // A non-numeric CONTRACT_ID throws NumberFormatException, which propagates out of query.
        Long contractId = Long.valueOf(contractIdStr);
        ObjectQuery qry = new ObjectQuery(Contract.class, "id=={0}").setParameter(0, contractId);
        Contract contract = (Contract) session.query(qry).getObject(0);
        String payerInn = doc.getValueByName("RCPT_INN");
        String payerKpp = doc.getValueByName("RCPT_KPP");
        List result = new ArrayList();
        // INN must match exactly. KPP goes through equalsNullable, so a missing value on both
        // sides counts as a match; a null contract KPP against a document KPP of "" still counts
        // as different.
        if (!contract.counteragentInn.equals(payerInn) || !equalsNullable(contract.counteragentKpp, payerKpp)) {
            Criterion criterion = new Criterion(CriterionType.CONTRACT_DETAILS_INVALID);
            criterion.setContractNum(doc.getValueByName("CONTRACT_NUM"));
            result.add(criterion);
        }
        // Callers get a list they cannot modify.
        return Collections.unmodifiableList(result);
    }

    private boolean shouldCheck(DocumentContent doc) {
        if (isEmpty(doc.getValueByName("CONTRACT_NUM")) || isEmpty(doc.getValueByName("CONTRACT_ID"))) {
            return false;
        }
        String isCharge = doc.getValueByName("IS_CHARGE");
        // Any IS_CHARGE value other than "1", including null, leaves the document subject to the
        // check.
        return !"1".equals(isCharge);
    }

    private boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    private boolean equalsNullable(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
