/*
 * Marks a stored document as read when the request sets READED to true. It loads the document by
 * ID, sets its R attribute to 1, saves it and records a read replication status. Nothing is
 * changed when READED is anything else or when the document is already marked.
 */
package com.melrinia.sinker;

import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.Messages;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;

import java.util.Properties;

public class SetDocumentReadedHandler implements DataLoader {
	@Override
	public boolean isReusable() {
		return true;
	}

	@Override
	public ServiceResponse load(ServiceRequest3 req) throws SinkerException {
		Properties params = req.params;
		DatabaseConnection conn = (DatabaseConnection)params.get("$client_db");

		// Get required parameters
		String id = params.getProperty("ID");
		if(id == null) {
			throw new SinkerException(4, Messages.getMessage("ParamNotFound","ID"));
		}
		// Content-Type must be present but is not otherwise used.
		String ct = params.getProperty("Content-Type");
		if(ct == null) {
			throw new SinkerException(4, Messages.getMessage("ParamNotFound","Content-Type"));
		}
		String readSt = params.getProperty("READED");
		if(readSt == null) {
			throw new SinkerException(4, Messages.getMessage("ParamNotFound","READED"));
		}

		if(!readSt.equals("true")) {
			return new ServiceResponse(req.uid,"","object");
		}

		// ID must be a decimal long, or new Long throws NumberFormatException.
		Long docId = new Long(id);
		PersistentDocument doc = loadDocument(conn,docId);
		String readAtrib = doc.getAttribule("R");
		// Returning here skips both the save and the replication change, so repeated calls leave
		// the replication row as it was.
		if(readAtrib!=null && readAtrib.equals("1")) {
			return new ServiceResponse(req.uid,"","object");
		}


		doc.setAttribule("R","1");

		saveDocument(docId,doc,conn);

		return new ServiceResponse(req.uid,"","object");

	}
	
	/**
	 * The document is saved before the replication status, so a failure in updateReplicationStatus
	 * leaves the R attribute already stored.
	 */
	private void saveDocument(Long id, PersistentDocument doc,DatabaseConnection conn) throws SinkerException {

		try {
			conn.update(id,doc);
			updateReplicationStatus(id, conn);
		} catch(DocSyncException e) {
			Handler.writeLog("SetDocumentReaded: " + Messages.getMessage("CanNotSaveDocument"),e);
			throw new SinkerException(4, Messages.getMessage("CanNotSaveDocument"),e);
		}			
	}


	private PersistentDocument loadDocument(DatabaseConnection conn,Long id) throws SinkerException {

		try {
			PersistentDocument doc = (PersistentDocument)conn.load(id);

			return doc;
		} catch(DocSyncException e) {
			Handler.writeLog("SetDocumentReaded: " + Messages.getMessage("CanNotLoadDocument"),e);
			throw new SinkerException(4, Messages.getMessage("CanNotLoadDocument"),e);
		}
	}

	/**
	 * With no replication row, a read row is inserted; a row with status sign becomes read.sign;
	 * any other existing status is left unchanged.
	 */
	private void updateReplicationStatus(Long id, DatabaseConnection conn) throws SinkerException {
		
		try {
			ObjectQuery query = new ObjectQuery(ReplicationStatus.class,"doc_id=={0}");
			query.setParameter(0, id);

			SortableObjectSet qr = conn.query(query);
			if(qr.size() == 0) {
				conn.insert(new ReplicationStatus(id, "read"));
			}
			else {
				ReplicationStatus stateObject = (ReplicationStatus)conn.load(qr.getKey(0));
				if(stateObject.status.equals("sign")) {
					conn.update(qr.getKey(0), new ReplicationStatus(id, "read.sign"));
				}
			}
		} catch (DocSyncException e) {
			Handler.writeLog("SetDocumentReaded replication state: " + Messages.getMessage("CanNotSaveDocument"), e);
			throw new SinkerException(4, Messages.getMessage("CanNotSaveDocument"), e);
		}
	}

}
