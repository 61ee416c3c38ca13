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
 * Класс, возвращающий список реквизитов реципиентов документа (атрибут RCPT,
 * который сохраняет DocumentRecipientsSaver)
 */
public class DocumentRecipientsLoader implements RequestHandler {

    public boolean usesClientDb() {
        return true;
    }

    public Response handle(ServiceRequest req) throws ServiceException {
        Properties params = req.parameters;
        DatabaseSession db = (DatabaseSession) params.get("$client_db");

        String contentType = params.getProperty("Content-Type");
        if (contentType == null) {
            throw new ServiceException(4,
					                   Messages.getMessage("ParamNotFound", "ContentType"));
		}

        if (SinkerServer.getEntityResource(contentType) == null) {
        	throw new ServiceException(4,
        			                   Messages.getMessage("UnknownDocumentType", contentType));
        }

        String strID = params.getProperty("ID");
        if (strID == null) {
            throw new ServiceException(4,
									   Messages.getMessage("ParamNotFound", "ID"));
		}

        Long docID;
        try {
            docID = new Long(strID);
        } catch (NumberFormatException e1) {
            throw new ServiceException(4,
									   Messages.getMessage("DocBadID"));
		}

        String recipients;
        try {
            PersistentDocument doc = (PersistentDocument) db.load(docID);
            recipients = doc.getAttribule("RCPT");
        } catch (ChainedException ex) {
            SinkerServer.logError("DocumentRecipientsLoader: " + Messages.getMessage("CanNotLoadDocument"), ex);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadDocument"), ex);
        }
        return new Response(req.queryName, recipients == null ? "" : recipients, "object");
    }
}
