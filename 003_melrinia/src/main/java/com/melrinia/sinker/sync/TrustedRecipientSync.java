/*
 * Handles trusted recipient references for the confirmation flow inherited from OtpConfirmer,
 * under the document type "ref/trusted_recipients". Loading collects the active trusted_recipients
 * references and converts each to DefaultContent tagged with its ID and type. These are queued in
 * the inherited pendingDocs and also indexed by external id under the client's id. Updating writes
 * the status, version and history from a confirmed document back onto the matching stored
 * reference.
 */
package com.melrinia.sinker.sync;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.core.Reference;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.ClientKeyRegistry;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.Messages;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.ResultHandler;
import com.melrinia.util.SortableObjectSet;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

public class TrustedRecipientSync extends OtpConfirmer
{
	/**
	 * Loading compares this value with content field 5, so only references whose field 5 equals 1
	 * are queued.
	 */
	private final static int ACTIVE_FLAG = 1;
	
	public TrustedRecipientSync(ResultHandler sink, ClientKeyRegistry multiClient)
	{
		this.handler = sink;
		this.multiClient = multiClient;
	}

	/**
	 * Unlike the other constructor, this one queues the active recipients at once.
	 */
	public TrustedRecipientSync(ResultHandler sink, DatabaseConnection database) throws DocSyncException
	{
		this.handler = sink;
		this.database = database;
		loadDocuments(this.database);
	}
	
	@Override
	protected String getDocType()
	{
		return "ref/trusted_recipients";
	}
	
	@Override
	protected void updateDocument(DefaultContent document) throws DocSyncException
	{
		Handler.writeLog("[RecipientOTPConfirmer] : " + "UPDATE");
		// The stored reference is found by name trusted_recipients and externalId equal to the
		// document's "id", and the first match is updated.
		SortableObjectSet results = database.query(new ObjectQuery(Reference.class,
							"name=={0} && externalId=={1}").setParameter(0, "trusted_recipients").setParameter(1, document.getValue("id")));
		Reference ref = (Reference) results.getObject(0);
		Handler.writeLog("[RecipientOTPConfirmer] : " + "UPDATE-->ST = " + document.getValue("st"));							
		DefaultContent defaultContent = ref.toDefaultContent();
        // Content field 5 takes the confirmed status "st" and field 7 the version "v". The version
        // is then parsed as an int, so a non-numeric "v" throws NumberFormatException.
        defaultContent.set("5", document.getValue("st"));
        defaultContent.set("7", document.getValue("v"));
        ref.fromDefaultContent(defaultContent);
        ref.setVersion(Integer.parseInt(document.getValue("v")));
        ref.setzHistory(document.getValue("history"));
        // The reference is written back under the storage key of the matched result.
        database.update(results.getKey(0), ref);
        Handler.writeLog("Обновлен доверенный получатель c id: "
                                               + document.getValue("id"));
	}
	
	@Override
	protected String buildConfirmMessage(String type, String id)
	{
		return Messages.getMessage("confRecipient", type, id);
	}
	
	@Override
	public void loadDocuments(DatabaseConnection database) throws DocSyncException	{
		loadRecipients(database, null);
	}

	public void loadRecipients(DatabaseConnection database, String clientName) throws DocSyncException 
	{
		SortableObjectSet objects = database.query(new ObjectQuery(Reference.class,
				"name=={0} && content.5=={1}")
				.setParameter(0, "trusted_recipients").setParameter(1, Integer.valueOf(ACTIVE_FLAG)));
		
		HashMap<String, DefaultContent> mapRefs = new HashMap<String, DefaultContent>();
		if (objects.size() > 0)
		{
			Vector<DefaultContent> recipients = new Vector<DefaultContent>();
			Enumeration<?> enum_ref = objects.enumerate();
			while (enum_ref.hasMoreElements())
			{
				Reference ref = (Reference) enum_ref.nextElement();
				DefaultContent defaultContent = ref.toDefaultContent();
				String externalId = ref.getExternalId();
				// References without an external id are skipped, since that id keys both the map
				// and the ID field.
				if (externalId == null)
				{
					continue;
				}
				if (clientName != null)
				{
					defaultContent.set("CLN_NAME", clientName);
				}
				defaultContent.set("ID", externalId);
				defaultContent.set("Content-Type", getDocType());
				// One shared map is filled and stored under the client id. A repeated externalId
				// replaces the earlier entry in the map but is still added to the list.
				mapRefs.put(externalId, defaultContent);
				idsByClient.put(Handler.getClientId(database), mapRefs);
				recipients.add(defaultContent);
			}
			this.pendingDocs.addAll(recipients);
		}
	}
}
