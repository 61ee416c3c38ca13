/*
 * Saves one reference item sent by a client. SID names the reference type, and IDD, when present,
 * selects the existing record to update. The payload is turned into DefaultContent. Before any
 * save, an account_alias whose field 4 is 1 clears that flag on matching stored aliases. Each
 * insert adds an add ReplicationStatus row, and each update adds an update row only when the
 * record has none yet. Database errors and edits of records waiting for commit are logged and
 * rethrown as SinkerException code 4.
 */
package com.melrinia.sinker;

import com.melrinia.util.DocSyncException;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.crl.Response;
import com.melrinia.crl.DocumentValidator;
import com.melrinia.util.ObjectQuery;
import com.melrinia.crl.Messages;
import com.melrinia.crl.Request;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.crl.ReferenceTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.core.Reference;
import com.melrinia.sinker.core.ReplicationStatus;

import java.util.Properties;

public class ReferenceItemSaver implements RequestHandler
    {
    @Override
    public boolean isCacheable()
        {
        // Every call writes to the database, so its replies must not be served from a cache.
        return false;
        }

    @Override
    public Response processRequest(
        Request request
        ) throws SinkerException
        {
        Properties properties = request.properties;
        String sid = properties.getProperty("SID");
        if (sid == null)
            {
            throw new SinkerException(
                    4, Messages.getMessage("ParamNotFound", "SID")
                );
            }
        // With SUBCLIENT_ID given, the sub-client database is used. Otherwise the connection
        // placed in the properties under $client_db is used.
        DatabaseConnection db = null;
        String subclientIdParamValue = properties.getProperty("SUBCLIENT_ID");
        if (subclientIdParamValue == null)
            {
            db = (DatabaseConnection) properties.get("$client_db");
            }
        else
            {
            db = Handler.getSubDatabase(subclientIdParamValue);
            }

        String idd = properties.getProperty("IDD");

		DefaultContent content = null;
		// Any payload that is not DefaultContent is cast to DocumentContent and converted.
		if (request.data instanceof DefaultContent)
			content = (DefaultContent) request.data;
		else // Content is Document
			content = ((com.melrinia.document.DocumentContent)request.data).toDefaultContent();

        if (ReferenceTypes.isKnown(sid))
            {
            // This runs before the save. When an existing default alias is updated, its own stored
            // flag is cleared first and then set again by the update from the new content.
            updateDefaultAccounts(db, content, sid);
            if (idd == null)
                {
                // Either way the reply is ID= followed by the new database id for an insert or the
                // given IDD for an update. IDD must parse as a long.
                idd = this.insertReference(
                    db, sid, content
                    ).toString();
                }
            else
                {
                this.updateReference(db, new Long(idd), content);
                }
            return new Response(request.id, "ID=" + idd, "object");
            }
        throw new SinkerException(4,
                                       Messages.getMessage("UnknownRefernceType", sid));
        }

    protected Long insertReference(DatabaseConnection db,
    								   							 String name,
                                   DefaultContent content
                                   ) throws SinkerException
        {
        try
              {
              Reference reference = new Reference();
              reference.setName(name);
              reference.fromDefaultContent(content);
              Long id = db.insert(reference);
              // The new record gets a pending add status in the same call.
              db.insert(new ReplicationStatus(id, "add"));
              return id;
              }
          catch (DocSyncException e)
              {
              Handler.writeLog("ReferenceItemSaver: " + Messages.getMessage("CanNotInsertRecord"), e);

              throw new SinkerException(4,
                                             Messages.getMessage("CanNotInsertRecord"),
                                             e);
              }
        }

    protected void updateReference(DatabaseConnection db,
    															 Long id,
                                   DefaultContent content
                                   ) throws SinkerException
        {
        try
            {
            Reference reference = (Reference) db.get(id);
            // A record waiting for commit cannot be changed. The exception is caught below and
            // reported with both the update and the replication messages.
            if (reference.isWaitCommit())
            	throw new WaitCommitException();
            SortableObjectSet result = db.query(
            	new ObjectQuery(ReplicationStatus.class, "doc_id=={0}").setParameter(0, id)
            	);
            // Only one pending status is kept per record. An existing add or update row is left as
            // it is, so an insert that has not yet been replicated stays marked add.
            if (result.size() == 0)
                {
                db.insert(new ReplicationStatus(id, "update"));
                }
            reference.fromDefaultContent(content);
            db.update(id, reference);
            }
        catch (DocSyncException e)
            {
            Handler.writeLog("ReferenceItemSaver: " + Messages.getMessage("CanNotUpdateRecord"), e);
            throw new SinkerException(
                4, Messages.getMessage("CanNotUpdateRecord"), e
                );
            }
        catch(WaitCommitException e)
        		{
            Handler.writeLog("ReferenceItemSaver:" + Messages.getMessage("CanNotUpdateRecord"), e);
            throw new SinkerException(
	            4,
	            Messages.getMessage("CanNotUpdateRecord")
	            + " "
	            + Messages.getMessage("CanNotWorkReplDocument")
	            );
        		}
        }

    public void validateDocument(String docName,	String docContent)
        throws SinkerException
    	{
    	// Any non-null text from the validator counts as failure and is put into the message
    	// together with the document name.
    	String error = DocumentValidator.validate(docContent);
    	if (error != null)
	    	{
	    	String message =
	    		Messages.getMessage(
		    		"CanNotSaveBadDocument", new String[]{docName, error}
	    			);
	    	throw new SinkerException(4, message);
	    	}
    	}

		private void updateDefaultAccounts(DatabaseConnection db,
																			DefaultContent content,
																			String name
																			) throws SinkerException
	    {
	    try
	    	{
				// Only account_alias items whose field 4 equals 1 trigger the reset. Any other
				// reference type returns without touching the database.
				if ((name.equals("account_alias")) && (content.getValue("4").equals("1")))
					{
					SortableObjectSet result = null;
		    	// A non-empty field 2 (for example 12) must parse as an integer and limits the
		    	// reset to flagged aliases of that account. An empty field 2 finds every flagged
		    	// alias, but only those with no stored field 2 are reset.
		    	boolean isAccount = content.getValue("2").length() != 0;
		    	ObjectQuery basquet = null;
		    	if (isAccount)
		    		{
		    	basquet = new ObjectQuery(
		    		Reference.class, "name==\"account_alias\" && content.4==1 && content.2=={0}"
		    		).setParameter(0, new Integer(content.getValue("2")));
		    		}
		    	else
		    		{
		    	basquet = new ObjectQuery(
		    		Reference.class, "name==\"account_alias\" && content.4==1"
		    		);
		    		}
		    	result = db.query(basquet);
	    		for (int index = 0; index < result.size(); index++)
	    			{
	    			Long id = result.getId(index);
	    			Reference reference = (Reference) result.get(index);
	    			if ((isAccount) || (reference.content[2] == null))
	    				{
	    				reference.content[4] = "0";
	    				db.update(id, reference);
	    				// Same rule as updateReference: a status row is added only when the record
	    				// has none pending.
	    				if (db.query(new ObjectQuery(ReplicationStatus.class, "doc_id=={0}").setParameter(0, id)).size() == 0)
	    					db.insert(new ReplicationStatus(id, "update"));
		    				}
	    				}
					}
	    	}
	    catch (DocSyncException e)
	    	{
	  		Handler.writeLog("ReferenceItemSaver (default account update): " +
        	Messages.getMessage("CanNotUpdateRecord"), e);
  			throw new SinkerException(
    			4,
    			Messages.getMessage("CanNotUpdateRecord"),
    			e
    			);
	    	}
	    }
    }
