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

/**
 * Yields one CONTRACT_STATE_INVALID criterion when the document's contract is blocked, closed or
 * archival (status 2, 3 or 4); charges and documents without a contract are not checked.
 */
public class ContractStateValidator implements ExportQuery {

    public List query(DatabaseSession ds, DocumentContent doc) throws Exception {
        if (!needsCheck(doc)) return Collections.emptyList();
        Long contractId = Long.valueOf(doc.getValueByName("CONTRACT_ID"));
        Contract c = (Contract) ds.query(
                new ObjectQuery(Contract.class, "id=={0}").setParameter(0, contractId)).getObject(0);
        List result = new ArrayList();
        if (c.status == Contract.BLOCKED || c.status == Contract.CLOSED || c.status == Contract.ARCHIVAL) {
            Criterion crit = new Criterion(CriterionType.CONTRACT_STATE_INVALID);
            crit.setContractState(c.status);
            crit.setContractNum(doc.getValueByName("CONTRACT_NUM"));
            result.add(crit);
        }
        return Collections.unmodifiableList(result);
    }

    private boolean needsCheck(DocumentContent doc) {
        if (isEmpty(doc.getValueByName("CONTRACT_NUM"))) return false;
        if (isEmpty(doc.getValueByName("CONTRACT_ID"))) return false;
        return !"1".equals(doc.getValueByName("IS_CHARGE"));
    }

    private boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
