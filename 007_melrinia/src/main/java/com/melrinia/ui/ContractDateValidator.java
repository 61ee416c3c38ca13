/*
 * Checks that a document's date lies within the begin and end dates of the contract it references.
 * It returns a one-item list holding a CONTRACT_DATE_INVALID criterion when the date is outside,
 * and an empty list otherwise. needsCheck skips documents with no contract number or id, and
 * charge documents.
 */
package com.melrinia.ui;

import com.melrinia.sinker.accept_criterion.Criterion;
import com.melrinia.sinker.accept_criterion.CriterionType;

import com.melrinia.util.ObjectQuery;

import com.melrinia.util.DatabaseSession;

import com.melrinia.document.DocumentContent;

import com.melrinia.sinker.core.Contract;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

    public class ContractDateValidator implements ExportQuery {

        public List query(DatabaseSession ds, DocumentContent doc) throws Exception {
            if (!needsCheck(doc)) return Collections.emptyList();
            // CONTRACT_ID must parse as a long, or valueOf throws; the first object of the query
            // result is taken as the contract.
            Long contractId = Long.valueOf(doc.getValueByName("CONTRACT_ID"));
            Contract c = (Contract)ds.query(
                    new ObjectQuery(Contract.class, "id=={0}").setParameter(0, contractId)).getObject(0);
            // DATE_DOC must be a two-digit day, two-digit month and four-digit year separated by
            // dots, or parse throws.
            Date docDate = new SimpleDateFormat("dd.MM.yyyy").parse(doc.getValueByName("DATE_DOC"));
            Date beginDate = c.contractBeginDate;
            Date endDate = c.contractEndDate;
            boolean validDate = true;
            // Both bounds are inclusive and a null bound is open: a document dated on the end date
            // passes, and with both bounds null every date passes.
            if (beginDate != null) {
                validDate = !docDate.before(beginDate);
            }
            if (validDate && endDate != null) {
                validDate = !docDate.after(endDate);
            }
            List result = new ArrayList();
            if (!validDate) {
                Criterion crit = new Criterion(CriterionType.CONTRACT_DATE_INVALID);
                crit.setBeginDate(beginDate);
                crit.setEndDate(endDate);
                crit.setContractNum(doc.getValueByName("CONTRACT_NUM"));
                result.add(crit);
            }
            return Collections.unmodifiableList(result);
        }

        private boolean needsCheck(DocumentContent doc) {
            if (isEmpty(doc.getValueByName("CONTRACT_NUM"))) return false;
            if (isEmpty(doc.getValueByName("CONTRACT_ID"))) return false;
            // Only IS_CHARGE equal to "1" skips the check; any other value, including null, runs
            // it.
            return !"1".equals(doc.getValueByName("IS_CHARGE"));
        }

        private boolean isEmpty(String s) {
            return s==null || s.length()==0;
        }

    }
