/*
 * Reports how a client logs in and what kind of client it is, as an object-typed ServiceResponse
 * with LOGIN_TYPE and CLIENT_TYPE properties. load takes the client database and CLIENT_ID from
 * the request parameters. getLoginType reads the sync settings from that database, records the
 * key-login flag with Handler for this client id, and returns "key" or "pass". The login type is
 * resolved before the client type, so a failed lookup throws before Handler.getClientType runs.
 */
package com.melrinia.sinker;

import com.melrinia.util.Messages;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.ServiceResponse;
import com.melrinia.sinker.core.ClientSyncInfo;

import java.util.Properties;

public class LoginTypeHandler implements DataLoader{

    @Override
    public boolean isReusable() {
        return false;
    }

    @Override
    public ServiceResponse load(ServiceRequest3 req) throws SinkerException {
        Properties params = req.params;
        DatabaseConnection db = (DatabaseConnection)
                params.get("$client_db");
        String clientId = (String) params.get("CLIENT_ID");
        Properties resultProperties = new Properties();
        resultProperties.put("LOGIN_TYPE", getLoginType(db,clientId));
        resultProperties.put("CLIENT_TYPE", Handler.getClientType(db));
        return new ServiceResponse(req.uid, resultProperties, "object");
    }

    private String getLoginType(DatabaseConnection db,String clientId) throws SinkerException {
        try {
            SortableObjectSet result = db.query(new ObjectQuery(ClientSyncInfo.class, null));
            // Only the first ClientSyncInfo in the result is used.
            ClientSyncInfo si = (ClientSyncInfo) result.getObject(0);
            boolean isKey = si.useKeyLogin;
            // Besides returning the type, this records the flag in Handler under the client id, so
            // the call has a side effect on every successful lookup.
            Handler.setLoginType(clientId, si.useKeyLogin);
            return isKey ? "key" : "pass";
        } catch (DocSyncException iii) {
            Handler.writeLog("При получении типа входа в РС-банкинг", iii);
            throw new SinkerException(4, Messages.getMessage("GetLoginTypeError"), iii);
        }
    }
}
