/*
 * Answers a state request with pending document counts. For each type in the semicolon-separated
 * DOC_TYPES parameter, it sums countPending over every sub-client database and stores the total as
 * a string under the type name. The request must carry a "$client_db" connection and a non-empty
 * DOC_TYPES, or a SinkerException with code 4 is thrown.
 */
package com.melrinia.util;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.StateMonitor;
import com.melrinia.sinker.SinkerException;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Special StateMonitor implementation that counts pending client-server
 * documents in all managed subregisteries and returns the respective
 * document counters per document type.
 */

public class StateMonitorCommand extends StateMonitor {

    public StateMonitorCommand() {
        super();
    }

    @Override
    public ServiceResponse load(ServiceRequest3 req) throws SinkerException {
        DatabaseConnection db = (DatabaseConnection) req.params.get("$client_db");
        if (db == null) {
            throw new SinkerException(4,
                    Messages.getMessage("SyncPlease"));
        }
        String docTypes = req.params.getProperty("DOC_TYPES");
        if ((docTypes == null) || (docTypes.length() == 0)) {
            throw new SinkerException(4,
                    Messages.getMessage("NoStateMonitorParam"));
        }
        StringTokenizer st = new StringTokenizer(docTypes, ";");
        DefaultContent p = new DefaultContent("");
        String[] subings = Handler.getSubClientIDs();
        // Caches each sub-client's creation date by ID, so getCreationDate runs once per
        // sub-client rather than once per document type.
        Map subTypeCreationDates = new HashMap();
        while (st.hasMoreElements()) {
            int pendingDocs = 0;
            String docType = st.nextToken().trim();
            for (int i = 0; i < subings.length; i++) {
                DatabaseConnection sdb = Handler.getSubDatabase(subings[i]);
                // Sub-client IDs with no database are skipped and add nothing to the count.
                if (sdb == null) {
                    continue;
                }
                Date creationDate = (Date) subTypeCreationDates.get(subings[i]);
                if (creationDate == null) {
                    creationDate = getCreationDate(sdb);
                    subTypeCreationDates.put(subings[i], creationDate);
                }
                pendingDocs += countPending(docType, sdb, creationDate);
            }
            // If there are no sub-clients, or none has a database, the type is still reported,
            // with a count of 0.
            p.set(docType, Integer.toString(pendingDocs));
        }
        return new ServiceResponse(req.uid, p, "object");
    }
}
