package com.melrinia.util;

import com.melrinia.sinker.DocumentLoader;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.SinkerException;

/**
 * Multi-client LOAD_DOC: loads the document from the database of the sub-client named by CID,
 * else from the request's client database.
 */
public class DocumentContentLoader extends DocumentLoader {
    @Override
    public ServiceResponse load(ServiceRequest3 request) throws SinkerException {
        String cid = request.params.getProperty("CID");
        DatabaseConnection db = cid == null ? null : Handler.getSubDatabase(cid);
        if (db == null) {
            db = (DatabaseConnection) request.params.get("$client_db");
        }
        return buildContent(db, request.params, request);
    }
}
