/*
 * Saves a recipients list into an existing document. handle checks that Content-Type is given and
 * known, that IDD is a number and that RECIPIENTS is not blank. saveRecipients then loads the
 * document by that id, sets RCPT to the list and RCPT_CH to "1", and saveDocument writes it back
 * under the same id. The reply is an empty "object" response; once RCPT is set, DocumentLoader no
 * longer fills a letter's field 4 with the client name.
 */
package com.melrinia.ui;

import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ChainedException;
import com.melrinia.service.Response;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.Messages;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.util.XmlElement;

import java.util.Properties;

/**
 * Класс, реализующий сохранение списка реквизитов реципиентов в документе
 */
public class DocumentRecipientsSaver implements RequestHandler {

    public boolean usesClientDb() {
        return false;

    }

    public Response handle(ServiceRequest req) throws ServiceException {
        Properties params = req.parameters;
        DatabaseSession db = (DatabaseSession) params.get("$client_db");

        String contentType = params.getProperty("Content-Type");
        if (contentType == null) {
            throw new ServiceException(4,
					                   Messages.getMessage("ParamNotFound", "ContentType"));
		}

        XmlElement entityResource = SinkerServer.getEntityResource(contentType);
        if (entityResource == null) {
        	throw new ServiceException(4,
        			                   Messages.getMessage("UnknownDocumentType", contentType));
        }

        String strID =  params.getProperty("IDD");
        if (strID == null) {
            throw new ServiceException(4,
									   Messages.getMessage("ParamNotFound", "ID"));
		}

        // The -1 is always replaced or the method throws; an IDD that is not a number is reported
        // as DocBadID rather than as a missing parameter.
        Long savedDocID = new Long(-1);
        try {
            savedDocID = new Long(strID);
        } catch (NumberFormatException e1) {
            throw new ServiceException(4,
									   Messages.getMessage("DocBadID"));
		}

        String recipients =  params.getProperty("RECIPIENTS");
        // A list of only whitespace is rejected, but the value saved is the untrimmed original.
        if (recipients == null || recipients.trim().length() == 0) {
			throw new ServiceException(4,
					                   Messages.getMessage("ParamNotFound", "RECIPIENTS"));
		}
        
        saveRecipients(savedDocID, recipients, db);

        return new Response(req.queryName, "", "object");
    }
    
    /**
     * Сохраняет список реквизитов в документе
     * @param savedDocID
     * 		  идентификатор документа
     * @param recipients
     * 		  реквизиты реципиента для сохранения
     * @param db
     * 		  подключение к БД
     */
    private void saveRecipients(Long savedDocID, String recipients, DatabaseSession db) throws ServiceException {
		// A failed load is reported as CanNotLoadDocument, while a failed write is reported by
		// saveDocument as CanNotSaveDocument.
		try {
			PersistentDocument doc = (PersistentDocument) db.load(savedDocID);
			doc.setAttribule( "RCPT", recipients );
			// RCPT_CH is always written as "1" with the new list, whatever was stored before.
			doc.setAttribule( "RCPT_CH", "1");
			saveDocument(db, doc, savedDocID);
		} catch (ChainedException ex) {
			SinkerServer.logError("DocumentRecipientsSaver: " + Messages.getMessage("CanNotLoadDocument"), ex);
			throw new ServiceException(4,
					Messages.getMessage("CanNotLoadDocument"), ex);
		}
	}
    
    /**
     * Сохраняет документ, при ошибке производит запись в лог
	 * @param db
	 *        подключение к БД
	 * @param doc
	 *        документ для сохранения
	 * @param savedDocID
	 *        идентификатор сохраняемого документа
	 * @throws ServiceException
	 *         в случае неудачного сохранения
	 */
	private void saveDocument(DatabaseSession db, PersistentDocument doc, Long savedDocID) throws ServiceException {
		// The whole loaded document is written back under savedDocID, replacing the stored one
		// with the RCPT changes applied.
		try {
			db.update(savedDocID, doc);
		} catch (ChainedException ex) {
			SinkerServer.logError("DocumentRecipientsSaver: " + Messages.getMessage("CanNotSaveDocument"), ex);
			throw new ServiceException(4, Messages.getMessage("CanNotSaveDocument"), ex);
		}
	}
}
