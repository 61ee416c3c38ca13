/*
 * Adds acceptance details to bank-side export content for documents outside the new, signing and
 * not-accepted statuses that carry an external ID. buildAcceptInfo queries the client database for
 * acceptance criteria tied to that ID, then for the acceptors of each criterion, keeping the
 * latest timestamp per key ID. The result is either a noAcceptances flag with the time the
 * document entered FOR_ACCEPTANCE, or a time-sorted list of key ID, time and owner name entries,
 * with owners found in the document history. fillContent stores it as ACCEPT_INFO and may derive
 * LAST_ACCEPT_DATE from it.
 */
package com.melrinia.sinker.export.content;

import com.melrinia.ibank.export.DateUtils;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.AcceptCriteriaAcceptorsInfo;
import com.melrinia.sinker.core.AcceptCriteriaInfo;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.util.ChainedException;
import com.melrinia.ui.CriterionAcceptInfo;
import com.melrinia.util.DatabaseSession;
import com.melrinia.ui.DocumentHistoryUtils;
import com.melrinia.ui.DocumentStatus;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Заполнение данных об акцептах
 */

public class AcceptInfoContentPreparer implements IBankDataContentPreparer {

    /**
     * Statuses for which no acceptance block is built; accepts checks the parsed document status
     * against this list.
     */
    private static List EXCLUDED_STATUSES =
        Arrays.asList(DocumentStatus.NEW, DocumentStatus.ON_SIGN, DocumentStatus.NOT_ACCEPTED);

    public boolean accepts(PersistentDocument doc) {
        DocumentStatus status = DocumentStatus.valueOf(doc.getStatus());

        // The external ID is required because buildAcceptInfo parses it as a long to query
        // criteria; a non-numeric ID makes that parse throw NumberFormatException.
        return !EXCLUDED_STATUSES.contains(status)
                && doc.getExternalID() != null;
    }


    public void fillContent(PersistentDocument doc, History hist, Map content) {

        Map acceptInfo = buildAcceptInfo(doc, hist);

        // A null result means no criteria exist at all, and then neither ACCEPT_INFO nor
        // LAST_ACCEPT_DATE is written.
        if (acceptInfo != null) {
            content.put("ACCEPT_INFO", acceptInfo);

            // для всех статусов, кроме "На акцепте", берем дату первого элемента списка акцептов
            DocumentStatus status = DocumentStatus.valueOf(doc.getStatus());
            // The list is absent when no acceptances exist (only noAcceptances is set), so such
            // a document gets no LAST_ACCEPT_DATE.
            if (status != DocumentStatus.FOR_ACCEPTANCE && acceptInfo.get("acceptInfoItems") != null) {
                // The list is sorted ascending by actionTime, so index 0 holds the entry with the
                // earliest of the per-key latest times.
                Map lastAccept = (Map) ((List) acceptInfo.get("acceptInfoItems")).get(0);
                String lastDate = DateUtils.formatDate((Date) lastAccept.get("actionTime"));
                content.put("LAST_ACCEPT_DATE", lastDate);
            }
        }

    }

    /**
     * Получение данных об акцептах
     */
    private Map buildAcceptInfo(PersistentDocument doc, History hist) {
        // acceptInfo is the block returned to fillContent; acceptMap maps each acceptor key ID to
        // its latest acceptance time.
        final Map acceptInfo = new HashMap();
        final Map acceptMap = new HashMap();

        try {

            long externalId = Long.parseLong(doc.getExternalID());
            ObjectQuery query = new ObjectQuery(AcceptCriteriaInfo.class, "content.0=={0}")
                    .setParameter(0, new Long(externalId));
            DatabaseSession session = SinkerServer.getClientDb();
            SortableObjectSet criteriaList = session.query(query);

            int size = criteriaList.size();

            // акцепты отсутствуют
            if (size == 0) {
                // No criteria returns null; criteria without any acceptors instead fall through to
                // the noAcceptances block below.
                return null;
            }

            for (int i = 0; i < size; i++) {
                AcceptCriteriaInfo info = (AcceptCriteriaInfo) criteriaList.getObject(i);
                long criteriaAcceptsID = info.getExternalId();

                SortableObjectSet criteriaAcceptInfoSet = session
                        .query( new ObjectQuery(AcceptCriteriaAcceptorsInfo.class, "content.0=={0}")
                                .setParameter(0, new Long(criteriaAcceptsID)));

                int acceptSize = criteriaAcceptInfoSet.size();

                for (int k = 0; k < acceptSize; k++) {
                    AcceptCriteriaAcceptorsInfo criteriaInfo = (AcceptCriteriaAcceptorsInfo) criteriaAcceptInfoSet
                            .getObject(k);
                    CriterionAcceptInfo criterionAcceptInfo = CriterionAcceptInfo
                            .fromParams(criteriaInfo.toDefaultContentWithNames());

                    String keyId = criterionAcceptInfo.getMkeyId();
                    Date timeStamp = criterionAcceptInfo.getTimestamp();

                    // Repeated acceptances by the same key keep only the later timestamp, e.g.
                    // times 10:00 and 11:30 for one key leave 11:30.
                    Date current = (Date) acceptMap.get(keyId);
                    if (current == null || current.before(timeStamp)) {
                        acceptMap.put(keyId, timeStamp);
                    }
                }
            }

        } catch (ChainedException e) {
            // Database errors are rethrown as an unchecked exception whose message carries the
            // document's external ID.
            throw new RuntimeException("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0438 \u0438\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u0438 \u043e\u0431 \u0430\u043a\u0446\u0435\u043f\u0442\u0430\u0445 \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442\u0430 \u0441 id: "
                    + doc.getExternalID());
        }

        if (acceptMap.isEmpty()) {
            acceptInfo.put("noAcceptances", Boolean.TRUE);

            // если нет акцептов, подставляем дату перехода в статус "На акцепте"
            HistoryRecord record = DocumentHistoryUtils.findStatusRecord(hist, DocumentStatus.FOR_ACCEPTANCE);
            // Requires the history to contain a FOR_ACCEPTANCE record, since its action time is
            // read directly.
            String lastSysDate = DateUtils.formatDate(record.getActionTime());
            acceptInfo.put("timeLastStatus", lastSysDate);
            return acceptInfo;
        }

        List acceptInfoItems = new ArrayList();

        for (Iterator it = acceptMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();

            // Each key ID must appear in the history, otherwise findSubjectName throws and the
            // whole export of this block fails.
            String subjectName = findSubjectName(hist, (String)entry.getKey());
            Map acceptInfoData = new HashMap();
            acceptInfoData.put("keyId", entry.getKey());
            acceptInfoData.put("actionTime", entry.getValue());
            acceptInfoData.put("subjectName", subjectName);

            acceptInfoItems.add(acceptInfoData);
        }

        Comparator comparator = new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareByActionTime((Map) o1, (Map) o2);
            }

            public int compareByActionTime(Map o1, Map o2) {
                return ((Date)o1.get("actionTime")).compareTo((Date)o2.get("actionTime"));
            }
        };

        // Ascending by time, so the earliest kept acceptance comes first; fillContent reads that
        // first entry.
        Collections.sort(acceptInfoItems, comparator);
        acceptInfo.put("acceptInfoItems", acceptInfoItems);

        return acceptInfo;
    }

    /**
     * Scans history records from the end backwards and returns the key owner of the first match,
     * i.e. the latest record signed with that key; with no match it throws.
     */
    private String findSubjectName(History hist, String keyId) {

        for (int i = hist.getRecords().size() - 1; 0 < i; i--) {

            HistoryRecord rec = (HistoryRecord) hist.getRecords().get(i);

            if (rec.getKeyId().equals(keyId)) {
                return rec.getKeyOwner();
            }
        }

        throw new RuntimeException("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043d\u0430\u0439\u0442\u0438 \u0438\u043c\u044f \u0432\u043b\u0430\u0434\u0435\u043b\u044c\u0446\u0430 \u043a\u043b\u044e\u0447\u0430" +
                                   " \u0441 \u0438\u0434\u0435\u043d\u0442\u0438\u0444\u0438\u043a\u0430\u0442\u043e\u0440\u043e\u043c " + keyId);
    }

}
