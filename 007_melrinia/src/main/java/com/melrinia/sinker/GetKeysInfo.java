package com.melrinia.sinker;

import com.melrinia.service.Response;
import com.melrinia.sinker.core.KeyInfo;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.Messages;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.util.ChainedException;
import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;

import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.Vector;

/**
 * GET_KEYS_INFO: the user's keys, one record per key (owner, last login, id, end date, type with
 * its chip type after a slash, status), in the shape VascoTokenListLoader gives its tokens.
 */
public class GetKeysInfo implements RequestHandler {

    public boolean usesClientDb() {
        return true;
    }

    public Response handle(ServiceRequest req) throws ServiceException {
        Properties reqParams = req.parameters;
        DatabaseSession session = (DatabaseSession) reqParams.get("$client_db");
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        try {
            SortableObjectSet keys = session.query(new ObjectQuery(KeyInfo.class, null));
            Vector c = new Vector();
            for (int i = 0; i < keys.size(); i++) {
                KeyInfo ki = (KeyInfo) keys.getObject(i);
                KeyValueContent content = new KeyValueContent("");
                content.putField("FIO", ki.ownerFIO);
                if (ki.lastLoginTime != null) {
                    content.putField("LD", dateTimeFormat.format(ki.lastLoginTime));
                }
                content.putField("ID", Long.toString(ki.id));
                content.putField("ED", dateFormat.format(ki.endDate));
                content.putField("T", ki.type + (ki.zChipType == null ? "" : "/" + ki.zChipType));
                content.putField("ST", Integer.toString(ki.status));
                c.addElement(content);
            }
            BudgetOperationBundle response = new BudgetOperationBundle();
            response.operations = c;
            response.parameters = new KeyValueContent("Cp1251");
            response.parameters.putField("CT", "KeysInfo");
            response.parameters.putField("Filter", reqParams.getProperty("Filter"));
            return new Response(req.queryName, response, "list");
        } catch (ChainedException e) {
            SinkerServer.logError("GetKeysInfo: " + Messages.getMessage("CanNotLoadKeysInfo"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadKeysInfo"), e);
        }
    }
}
