/*
 * Stores a comment on a persisted document and records the change. load checks the request
 * parameters and passes the id and comment to saveComment. saveComment loads the document, sets
 * the comment, checks the status, makes sure a replication row exists, appends a history line and
 * writes the document back. The protected name, action and error-key methods supply the log
 * prefix, the history action code and the rejection message, so a subclass can reuse the same flow
 * by overriding them.
 */
package com.melrinia.sinker;

import com.melrinia.util.Messages;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.ServiceResponse;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;

import java.util.Date;
import java.util.Properties;

class DocumentCommentSaver implements DataLoader
{   
	@Override
	public boolean isReusable()
	{
		return false;
	}

	/**
	 * Saves the comment of a document
	 * @return response with an empty object
	 */
	@Override
	public ServiceResponse load(ServiceRequest3 request) throws SinkerException
	{
		Properties params = request.params;
		// The database handle is an object stored in the request properties under "$client_db", so
		// it is read with get rather than getProperty.
		DatabaseConnection db = (DatabaseConnection) params.get("$client_db");
		
        // Content-Type is only checked for presence; its value is not used.
        if(params.getProperty("Content-Type") == null)
            throw new SinkerException(4, Messages.getMessage("ParamNotFound", "Content-Type"));
		
		String sDocId = params.getProperty("ID");
		if(sDocId == null)
			throw new SinkerException(4, Messages.getMessage("ParamNotFound", "ID"));
		// A non-numeric ID throws NumberFormatException, not SinkerException.
		Long lDocId = new Long(sDocId);
		
		saveComment(db, lDocId, params.getProperty("C"));
		
		// The response body is an empty string; success is signalled only by the absence of an
		// exception.
		return new ServiceResponse(request.uid, "", "object");
	}
	
	protected String getComponentName()
	{
		return "SaveDocumentComment";
	}
    
    protected String getActionName()
    {
        return "SAVE_COMMENT";
    }

    protected String getErrorKey()
    {
        return "CanNotSaveComment";
    }

    protected void saveComment(DatabaseConnection db, Long lDocId, String comment) throws SinkerException
    {
        PersistentDocument doc;
        try{
            doc = (PersistentDocument)db.load(lDocId);
        }
        catch(DocSyncException e)
        {
            Handler.writeLog(getComponentName() + ": " + Messages.getMessage("CanNotLoadDocument"), e);
            throw new SinkerException(4, Messages.getMessage("CanNotLoadDocument"), e);
        }
        
        // The comment is set on the loaded copy before the status check; if the check throws,
        // update is never reached and nothing is stored.
        doc.setAttribule("CC", comment);

        int status = doc.getStatus();
        
        if(status != 0 && status != 9000)
            throw new SinkerException(4, Messages.getMessage(getErrorKey()));

        try{
            // Status 9000 leaves replication untouched; for status 0 an "update" row is inserted
            // only when the document has none, so an existing row of any kind is kept.
            if(status != 9000)
            { // add REPLICATION_STATUS
                ObjectQuery rquery =
                    new ObjectQuery(ReplicationStatus.class, "doc_id=={0}")
                        .setParameter(0, lDocId);
                SortableObjectSet qr = db.query(rquery);
                
                if(qr.size() == 0) // if no any cascade record - add it
                    db.insert(new ReplicationStatus(lDocId, "update"));
            }
        }
        catch(DocSyncException e)
        {
            Handler.writeLog(getComponentName() + ": " + Messages.getMessage("CanNotAddReplicationStatus"), e);
            throw new SinkerException(4, Messages.getMessage("CanNotAddReplicationStatus"), e);
        }
        
        // History is appended before update so the new line is saved in the same write as the
        // comment.
        appendHistory(doc);
        
        try{
            db.update(lDocId, doc);
        }
        catch(DocSyncException e)
        {
            Handler.writeLog(getComponentName() + ": " + Messages.getMessage("CanNotSaveDocument"), e);
            throw new SinkerException(4, Messages.getMessage("CanNotSaveDocument"), e);
        }
    }
    
    
    private void appendHistory(PersistentDocument doc)
    {
        SignHistoryEntry entry = new SignHistoryEntry();
        entry.setActionTime(new Date());
        // The recorded state is 0 or 9000, because saveComment never changes the status.
        entry.setStateCode(doc.getStatus()); // save status
        entry.setActionCode(StatusMapper.getActionByType(getActionName()));
        
        // "H" holds newline-separated entries: the first is stored alone, later ones are joined
        // with '\n', so "A" becomes "A\nB".
        doc.setAttribule("H",
                         doc.getAttribule("H") == null
                         ? entry.toHistoryLine() : doc.getAttribule("H") + '\n' + entry.toHistoryLine());

        Handler.writeLog("[" + getComponentName() + "] : History = " + entry.toString());
    }
}
