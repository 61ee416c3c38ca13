/*
 * Handles a request to remove one attachment from a stored document in the client database. load
 * reads the document type, document id and attachment id from the request params and opens an
 * attachment store for the client. Inside one store operation it updates the document and deletes
 * the attachment. A failure inside that block is logged and rethrown as a SinkerException with
 * code 4, and the store is stopped whether or not it succeeds.
 */
package com.melrinia.sinker;

import com.melrinia.util.AttachmentStore;
import com.melrinia.util.AttachmentUtil;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocOperation;
import com.melrinia.util.Messages;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.util.SessionFactory;
import com.melrinia.sinker.core.PersistentDocument;

import java.math.BigInteger;
import java.util.Properties;

class AttachRemover implements DataLoader {

	@Override
	public boolean isReusable() {
		return false;
	}

	@Override
	public ServiceResponse load(ServiceRequest3 request) throws SinkerException {
		Properties params = request.params;
		// взяли клиентскую базу данных
		DatabaseConnection connection = (DatabaseConnection) params.get("$client_db");
		// считали тип удаляемого вложения
		String docType = params.getProperty("DOC_TYPE");
		// An empty DOC_TYPE is rejected like a missing one; the value is not used after this
		// check.
		if (docType == null || docType.length() == 0) {
			throw new SinkerException(4, Messages.getMessage("AttachDocTypeNotFound"));
		}
		// считали код документа
		Long docId;
		try {
			// A missing DOC_ID gives null to the Long constructor, which throws
			// NumberFormatException, so it is reported as a bad id too.
			docId = new Long(params.getProperty("DOC_ID"));
		} catch (NumberFormatException e) {
			throw new SinkerException(4, Messages.getMessage("DocBadID", params.getProperty("DOC_ID")));
		}
		long attachId;
		// считали код удаляемого вложения
		try {
			attachId = Long.parseLong(params.getProperty("ID"));
		} catch (NumberFormatException e) {
			throw new SinkerException(4, Messages.getMessage("AttachBadID", params.getProperty("ID")));
		}
		// CLIENTID takes precedence and SUBCLIENTID is the fallback. If both are absent, toString
		// throws NullPointerException before the store is opened, outside the catch below.
		Object cliendId = params.get("CLIENTID");
		if (cliendId == null) {
			cliendId = params.get("SUBCLIENTID");
		}
		BigInteger clientId = new BigInteger(cliendId.toString());
		AttachmentStore attachStore = null;
		try {
			attachStore = SessionFactory.getInstance().openAttachmentStore(clientId, connection);
			// Steps run in this order: write the document id, reload the document, save its status
			// and set it to 9000, remove the attachment and lower the count by one, write the
			// document back, then record the attachment id and delete the stored attachment.
			attachStore.beginOperation(DocOperation.REMOVE_ATTACH);
			attachStore.writeId(docId);
			// считаем документ из БД
			PersistentDocument targetDoc = (PersistentDocument) connection.load(docId);
			int status = targetDoc.getStatus();
			// проставим статус
			targetDoc.setStatus(9000);

            AttachmentUtil.removeAttachment(targetDoc, attachId);
            AttachmentUtil.addAttachmentCount(targetDoc, -1);
            connection.update(docId, targetDoc);

			attachStore.writeId(attachId);
			// Receives the status the document had before it was set to 9000.
			DocumentSaver.updateReplicationStatus(connection, docId, targetDoc.getExternalID(), status);
			attachStore.deleteAttachment(attachId);
		} catch (Exception e) {
			// сообщим пользователю об ошибке
			Handler.writeLog("AttachRemover: " + Messages.getMessage("CanNotDeleteAttach"), e);
			throw new SinkerException(4, Messages.getMessage("CanNotDeleteAttach"), e);
		} finally {
			// Runs on success and failure alike; attachStore is still null only if
			// openAttachmentStore itself failed.
			if (attachStore != null)
				attachStore.stop();
		}
		return new ServiceResponse(request.uid, "", "object");
	}
}
