/*
 * Replaces the recipient list of a stored document and flags it as changed. load checks parameters
 * in a fixed order (Content-Type present and known, IDD present and numeric, RECIPIENTS
 * non-blank), and each failure raises SinkerException code 4. saveRecipients then loads the
 * document through the connection in $client_db and sets RCPT and RCPT_CH, and saveDocument writes
 * it back under the same id.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.Messages;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;

import java.util.Properties;

/**
 * Сохраняет только список получателей.
 * Параметры: IDD - идентификатор документа, RECIPIENTS - новый список получателей,
 * Content-Type - тип документа
 *
 */
public class DocumentRecipientsSaver implements DataLoader {

	@Override
	public boolean isReusable() {
		return false;
	}
	
	@Override
	public ServiceResponse load(ServiceRequest3 request) throws
	SinkerException {
		final Properties params = request.params;
		final DatabaseConnection db = (DatabaseConnection) params.get("$client_db");
		final String cType = params.getProperty("Content-Type");
		if (cType == null) {
			throw new SinkerException(4, Messages.getMessage("ParamNotFound", "ContentType"));
		}
		if (Handler.getDocDefenition(cType) == null) {
			throw new SinkerException(4, Messages.getMessage("UnknownDocumentType", cType));
		}
		final String idStr = params.getProperty("IDD");

		if (idStr == null) {
			throw new SinkerException(4, Messages.getMessage("ParamNotFound", "ID"));
		}
		// The -1 default never reaches saveRecipients: either the parse succeeds or it throws, so
		// IDD "12a" fails with DocBadID.
		Long docId = new Long(-1);
		try {
			docId = new Long(idStr);
		} catch (NumberFormatException ex) {
			throw new SinkerException(4, Messages.getMessage("DocBadID"));
		}

		final String rcptStr = params.getProperty("RECIPIENTS");
		// A value of only spaces counts as missing, but a non-blank value is stored untrimmed.
		if (rcptStr == null || rcptStr.trim().length() == 0) {
			throw new SinkerException(4, Messages.getMessage("ParamNotFound", "RECIPIENTS"));
		}
		
		saveRecipients(docId, rcptStr, db);
		// The response body is empty, so success is signalled only by the absence of an exception.
		return new ServiceResponse(request.uid, "", "object");
	}

	private void saveRecipients(Long docId, String rcptStr, DatabaseConnection db) 
	throws SinkerException {
		try {
			final PersistentDocument doc = (PersistentDocument) db.load(docId);
			doc.setAttribule("RCPT", rcptStr);
			// Each save sets RCPT_CH to "1" together with the new list.
			doc.setAttribule("RCPT_CH", "1");
			saveDocument(db, doc, docId);
		} catch (DocSyncException ex) {
			Handler.writeLog("DocumentRecipientsSaver: " + Messages.getMessage("CanNotLoadDocument"), ex);
			throw new SinkerException(4, 
					Messages.getMessage("CanNotLoadDocument"), ex);					
		}
	}
	
	private void saveDocument(DatabaseConnection db, PersistentDocument doc, 
			Long docId) throws SinkerException {
		try {
			db.update(docId, doc);
		} catch (DocSyncException ex) {
			Handler.writeLog("DocumentRecipientsSaver: " + Messages.getMessage("CanNotSaveDocument"), ex);
			throw new SinkerException(4, 
					Messages.getMessage("CanNotSaveDocument"), ex);					
		}
	}

}
