package com.melrinia.ui;

import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ChainedException;
import com.melrinia.service.Response;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SinkerServer;

import java.util.Properties;

/**
 * Класс, возвращающий историю документа (атрибут H)
 */
public class HistoryLoader implements RequestHandler {

    public boolean usesClientDb() {
        return true;
    }

    public Response handle(ServiceRequest req) throws ServiceException {
        Properties params = req.parameters;
        DatabaseSession db = (DatabaseSession) params.get("$client_db");

        String contentType = params.getProperty("Content-Type");
        if (contentType == null) {
            throw new ServiceException(4,
					                   Messages.getMessage("ParamNotFound", "Content-Type"));
		}

        String strID = params.getProperty("ID");
        if (strID == null) {
            throw new ServiceException(4,
									   Messages.getMessage("ParamNotFound", "ID"));
		}

        if (SinkerServer.getEntityResource(contentType) == null) {
        	throw new ServiceException(4,
        			                   Messages.getMessage("UnknownDocumentType", contentType));
        }

        String history;
        try {
            PersistentDocument doc = (PersistentDocument) db.load(new Long(strID));
            history = doc.getAttribule("H");
        } catch (ChainedException ex) {
            SinkerServer.logError("HistoryLoader: " + Messages.getMessage("CanNotLoadDocument"), ex);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadDocument"), ex);
        }
        return new Response(req.queryName, history == null ? "" : history, "object");
    }
}
