package com.melrinia.util;

import com.melrinia.sinker.Handler;
import com.melrinia.sinker.HistoryLoader;
import com.melrinia.sinker.SinkerException;

/**
 * Multi-client GET_DOC_HIST: reads the document history from the database of the sub-client
 * named by CID, else from the request's client database.
 */
public class DocumentHistoryReader extends HistoryLoader {
    @Override
    public ServiceResponse load(ServiceRequest3 request) throws SinkerException {
        String cid = request.params.getProperty("CID");
        DatabaseConnection db = cid == null ? null : Handler.getSubDatabase(cid);
        if (db != null) {
            request.params.put("$client_db", db);
        }
        return super.load(request);
    }
}
