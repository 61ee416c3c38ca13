package com.melrinia.sinker;

import com.melrinia.util.ChainedException;
import com.melrinia.util.DatabaseSession;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.Messages;
import com.melrinia.service.Response;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.sinker.core.SmsTokenInfo;

import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.Vector;

/**
 * Lists the phones registered for one-time SMS passwords, one record per phone, in the shape
 * VascoTokenListLoader gives its tokens.
 */
public class SmsTokenInfoLoader implements RequestHandler {
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    public Response handle(ServiceRequest req) throws ServiceException {
        Properties reqParams = req.parameters;
        DatabaseSession session = (DatabaseSession) reqParams.get("$client_db");
        try {
            SortableObjectSet infos = session.query(new ObjectQuery(SmsTokenInfo.class, null));
            Vector c = new Vector();
            for (int i = 0; i < infos.size(); i++) {
                SmsTokenInfo sti = (SmsTokenInfo) infos.getObject(i);
                KeyValueContent content = new KeyValueContent("");
                content.putField("TID", sti.phoneNumber);
                content.putField("NN", sti.statementNum);
                content.putField("FIO", sti.adminFio);
                content.putField("ST", Integer.toString(sti.status));
                content.putField("SD", dateFormat.format(sti.dateStatus));
                c.addElement(content);
            }
            BudgetOperationBundle response = new BudgetOperationBundle();
            response.operations = c;
            response.parameters = new KeyValueContent("Cp1251");
            response.parameters.putField("CT", "SMSTokenInfo");
            response.parameters.putField("Filter", reqParams.getProperty("Filter"));
            return new Response(req.queryName, response, "list");
        } catch (ChainedException e) {
            SinkerServer.logError("SmsTokenInfoLoader: " + Messages.getMessage("CanNotLoadTokenInfo"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadTokenInfo"), e);
        }
    }

    public boolean usesClientDb() {
        return true;
    }
}
