package com.melrinia.util;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.ContentResult;
import com.melrinia.sinker.DataLoader;
import com.melrinia.sinker.Handler;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Lists the key ids of the sub-clients whose databases are mounted, one row per key with its
 * client id (KEY_ID, CID), as a "list" response.
 */
public class ClientKeyIdsLoader implements DataLoader {
    @Override
    public ServiceResponse load(ServiceRequest3 request) {
        ContentResult result = new ContentResult();
        result.header = new DefaultContent("");
        result.rows = new Vector();
        for (Enumeration e = Handler.keyIds.keys(); e.hasMoreElements();) {
            String keyId = (String) e.nextElement();
            DefaultContent row = new DefaultContent("");
            row.add("KEY_ID", keyId);
            row.add("CID", (String) Handler.keyIds.get(keyId));
            result.rows.addElement(row);
        }
        return new ServiceResponse(request.uid, result, "list");
    }

    @Override
    public boolean isReusable() {
        return true;
    }
}
