package com.melrinia.util;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.ReferenceLoader;
import com.melrinia.sinker.SinkerException;

/**
 * Multi-client GET_TOPIC: client references ("2." ids) are read from the database of the
 * sub-client named by CID, else from the mounted client database.
 */
public class ClientReferenceItemLoader extends ReferenceLoader {
    private DatabaseConnection subDatabase;

    @Override
    public synchronized ServiceResponse load(ServiceRequest3 request) throws SinkerException {
        String cid = request.params.getProperty("CID");
        subDatabase = cid == null ? null : Handler.getSubDatabase(cid);
        try {
            return super.load(request);
        } finally {
            subDatabase = null;
        }
    }

    @Override
    protected DefaultContent queryReference(DatabaseConnection connection, String type, String externalId)
            throws SinkerException {
        if (subDatabase != null && connection == Handler.getClientDatabase()) {
            connection = subDatabase;
        }
        return super.queryReference(connection, type, externalId);
    }
}
