package com.melrinia.ui;

import com.melrinia.sinker.accept_criterion.Criterion;
import com.melrinia.sinker.accept_criterion.CriterionType;

import com.melrinia.util.ObjectQuery;

import com.melrinia.util.DatabaseSession;

import com.melrinia.document.DocumentContent;

import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.Contract;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Yields one CONTRACT_NUM_EMPTY criterion when the document names no contract although the client
 * has contracts (status 0 to 3) in force on the document date. Checked only when the client
 * attribute "license.service.cfc.contract" is "true"; charges are not checked.
 */
public class ContractValidator implements ExportQuery {

    public List query(DatabaseSession ds, DocumentContent doc) throws Exception {
        if ("1".equals(doc.getValueByName("IS_CHARGE"))) return Collections.emptyList();
        if (!"true".equalsIgnoreCase(SinkerServer.readClientAttribute(ds, "license.service.cfc.contract")))
            return Collections.emptyList();
        if (!isEmpty(doc.getValueByName("CONTRACT_NUM")) && !isEmpty(doc.getValueByName("CONTRACT_ID")))
            return Collections.emptyList();
        Date docDate = new SimpleDateFormat("dd.MM.yyyy").parse(doc.getValueByName("DATE_DOC"));
        ObjectQuery q = new ObjectQuery(Contract.class,
                "(contractBeginDate == null || contractBeginDate <= {0}) && (contractEndDate == null || contractEndDate >= {1})"
                        + " && status <= {2}", docDate, docDate, Integer.valueOf(Contract.CLOSED));
        if (ds.query(q).size() == 0) return Collections.emptyList();
        return Collections.singletonList(new Criterion(CriterionType.CONTRACT_NUM_EMPTY));
    }

    private boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
