/*
 * Lists the client's token records as a list response. handle takes the session from $client_db,
 * and loadTokens queries all VascoTokenInfo records and copies each one into a key-value row. It
 * then adds a parameter block with content type OTPTokenInfo and the echoed Filter. A database
 * failure is logged and rethrown as ServiceException with code 4.
 */
package com.melrinia.sinker;

import com.melrinia.util.ChainedException;
import com.melrinia.util.DatabaseSession;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.Messages;
import com.melrinia.service.Response;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.sinker.core.VascoTokenInfo;

import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.Vector;

public class VascoTokenListLoader implements RequestHandler {
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    public Response handle(ServiceRequest req) throws ServiceException {
        Properties reqParams = req.parameters;
        // поиск объекта сессии
        DatabaseSession session = (DatabaseSession) reqParams.get("$client_db");
        // создание ответа
        BudgetOperationBundle response = loadTokens(session, reqParams);
        
        return new Response(req.queryName, response, "list");
    }

    private BudgetOperationBundle loadTokens(DatabaseSession session, Properties request) throws ServiceException {
        try {
            // The query is built with no condition string; rows are added in the order the result
            // set returns them.
            SortableObjectSet token_infos = session.query(new ObjectQuery(VascoTokenInfo.class, null));
            int info_count = token_infos.size();
            // запись в content всех полученных данных
            Vector c = new Vector();
            for (int i = 0; i < info_count; i++) {
                VascoTokenInfo vti = (VascoTokenInfo) token_infos.getObject(i);
                KeyValueContent content = new KeyValueContent("");
                content.putField("TID", vti.serialId);
                // The token type is prefixed with a fixed label and a space; the status is an int
                // written in decimal, and the status date is formatted as day.month.year.
                content.putField("TTP", "VASCO " + vti.tokenType);
                content.putField("NN", vti.statementNum);
                content.putField("FIO", vti.adminFio);
                content.putField("ST", Integer.toString(vti.status));
                content.putField("SD", dateFormat.format(vti.dateStatus));
                c.addElement(content);
            }
            
            BudgetOperationBundle response = new BudgetOperationBundle();
            response.operations = c;
            // The parameter block is created with Cp1251 as its constructor argument, unlike the
            // empty string given to each row.
            response.parameters = new KeyValueContent("Cp1251");
            response.parameters.putField("CT", "OTPTokenInfo");
            response.parameters.putField("Filter", request.getProperty("Filter"));

            return response;
        } catch (ChainedException e) {
            SinkerServer.logError("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadTokenInfo"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadTokenInfo"), e);
        }
    }


    public boolean usesClientDb() {
        return true;
    }
}
