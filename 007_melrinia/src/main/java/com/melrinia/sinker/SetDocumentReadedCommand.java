/*
 * Marks a stored document as read. The request must carry ID, Content-Type and READED. Only READED
 * "true" causes a change. ID is first used as a numeric key; if parsing or loading fails, it is
 * matched against the document's externalId. A letter whose OWN attribute is not "B" is left
 * untouched. Otherwise an unread document gets R set to "1", is saved, and a "read" replication
 * status is inserted for its key.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.util.ChainedException;
import com.melrinia.util.DatabaseSession;
import com.melrinia.ui.Messages;
import com.melrinia.service.Response;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.ui.ServiceRequest;

import java.util.Properties;

public class SetDocumentReadedCommand implements RequestHandler {
	public boolean usesClientDb() {
		return true;
	}

	public Response handle(ServiceRequest request) throws ServiceException {
		Properties prm = request.parameters;
		DatabaseSession session = (DatabaseSession) prm.get("$client_db");
		String id = prm.getProperty("ID");
		if (id == null)
			throw new ServiceException(4,
					Messages.getMessage("ParamNotFound", "ID")); 
		String ct = prm.getProperty("Content-Type");
		if (ct == null)
			throw new ServiceException(4,
					Messages.getMessage("ParamNotFound", "Content-Type")); 
		String readed = prm.getProperty("READED");
		if (readed == null)
			throw new ServiceException(4,
					Messages.getMessage("ParamNotFound", "READED")); 
		// Any other value, such as "false" or "TRUE", returns an empty response and changes
		// nothing.
		if (!readed.equals("true")) {
			return new Response(request.queryName, "", "object");
		}
		
		Long docIzarr = null;
		PersistentDocument doc = null;
		
		// Catching Exception covers both a non-numeric ID and a failed load, so either one falls
		// back to the externalId lookup.
		try {
			docIzarr = new Long(id);
			doc = loadDocument(session, docIzarr);		
		} catch (Exception e) {
			try {
				ObjectQuery query = new ObjectQuery(PersistentDocument.class, 
						"externalId==\"" + id + "\"");
				SortableObjectSet ort = session.query(query);
				// No match or several matches are both rejected, and the exception from the first
				// attempt is kept as the cause.
				if (ort.size() != 1) {
					SinkerServer.logError("SetDocumentReaded: " + Messages.getMessage("CanNotLoadDocument"), e); 
					throw new ServiceException(4,
							Messages.getMessage("CanNotLoadDocument"), e); 
				}
				doc = (PersistentDocument) ort.getObject(0);
				// The stored key replaces the parsed value, so the update and the replication
				// status use the internal key.
				docIzarr = ort.getKey(0);
			} catch (ChainedException e1) {
				SinkerServer.logError("SetDocumentReaded: " + Messages.getMessage("CanNotLoadDocument"), e1); 
				throw new ServiceException(4,
						Messages.getMessage("CanNotLoadDocument"), e1); 
			} 
		}		
		
		String own = doc.getAttribule("OWN");
        // Letters are marked only when OWN is "B"; any other letter returns unchanged.
        if ("doc/letter".equals(doc.getType()) && !"B".equals(own))
        	return new Response(request.queryName, "", "object");
        
		// A document already marked returns before saving, so repeated calls add no further
		// replication status.
		if ("1".equals(doc.getAttribule("R")))
			return new Response(request.queryName, "", "object");
		else {			
			doc.setAttribule("R", "1");
			saveDocument(docIzarr, doc, session);
		}
		
		// Reached only after a successful save, so the status is never inserted for an unsaved
		// change.
		addReplicationStatus(docIzarr, session);
		return new Response(request.queryName, "", "object");
	}

	/**
	 * This method and the two helpers below log a ChainedException and rethrow it as
	 * ServiceException code 4 with a localized message.
	 */
	private void saveDocument(Long id, PersistentDocument doc,
			DatabaseSession session) throws ServiceException {
		try {
			session.update(id, doc);
		} catch (ChainedException e) {
			SinkerServer.logError("SetDocumentReaded: " + Messages.getMessage("CanNotSaveDocument"), e); 
			throw new ServiceException(4, Messages.getMessage("CanNotSaveDocument"), e); 
		}
	}

	private PersistentDocument loadDocument(DatabaseSession db, Long id)
			throws ServiceException {
		try {
			return (PersistentDocument) db.load(id);
		} catch (ChainedException e) {
			SinkerServer.logError("SetDocumentReaded: " + Messages.getMessage("CanNotLoadDocument"), e); 
			throw new ServiceException(4,
					Messages.getMessage("CanNotLoadDocument"), e); 
		}
	}

	private void addReplicationStatus(Long id, DatabaseSession db)
			throws ServiceException {
		try {
			db.insert(new ReplicationStatus(id, "read"));
		} catch (ChainedException e) {
			SinkerServer.logError("SetDocumentReaded replication state: " + Messages.getMessage("CanNotAddReplicationStatus"), e); 
			throw new ServiceException(4, Messages.getMessage("CanNotAddReplicationStatus"), e); 
		}
	}

}
