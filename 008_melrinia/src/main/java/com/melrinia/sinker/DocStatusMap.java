/*
 * Builds two static lookup tables from every stored Reference named doc_statuses and answers
 * action-code queries from them. Each entry maps both its status_id and its action_type to its
 * action_code. The first query against an empty table runs the synchronized load, which fills both
 * tables at once. A query that finds no match returns the code stored under the key 9999 or
 * UNKNOWN.
 */
package com.melrinia.sinker;

import com.melrinia.util.DocSyncException;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.sinker.core.Reference;

import java.util.HashMap;

/**
*
* Maps document statuses to action codes, loaded from the local "doc_statuses" reference
*
* - by status id:
*   KEY : "status_id" of the entry
*   VALUE: action_code
*
* - by action type:
*   KEY: "action_type" of the entry
*   VALUE: action_code
* */

public final class DocStatusMap
	{
	/**
	 * Keys are status ids converted to String, so every lookup must pass String.valueOf of the int
	 * and not an Integer.
	 */
	private static HashMap codesByStatusId = new HashMap();
	private static HashMap codesByActionType = new HashMap();

	private DocStatusMap()
		{}
	
	/**
	 * A later entry with the same id or action type replaces the earlier code, so duplicates
	 * resolve to the last row the query returned.
	 */
	private static void registerStatus(Integer id, String actionType, Integer actionCode)
		{
		codesByActionType.put(actionType, actionCode);
		codesByStatusId.put(String.valueOf(id), actionCode);
		}

	/**
	 * select with lock (synchronized method)
	 */
	private static synchronized void loadStatuses()
		{
		DatabaseConnection db = Handler.getMainDatabase();
		try
			{
			// Every matching Reference is one status row. Its status_id and action_code fields
			// must parse as integers for new Integer to accept them.
			SortableObjectSet result = db.query(
				new ObjectQuery(Reference.class, "name==\"doc_statuses\"")
				);
			int count = result.size();
			for (int index = 0; index < count; index++)
				{
				com.melrinia.document.DocumentData documentContent =
					((Reference) result.getObject(index)).toDocumentContent();
				registerStatus(
					new Integer(documentContent.getStringField("status_id")),
					documentContent.getStringField("action_type"),
					new Integer(documentContent.getStringField("action_code"))
					);
				}
			}
		catch (DocSyncException e)
			{
			// Query failures are only logged, so the tables stay empty and the next lookup tries
			// the load again.
			Handler.writeLog("При загрузке статусов из локальной базы данных", e);
			}
		}

	public static int actionCodeByStatusId(int statusId)
		{
		if (codesByStatusId.size() == 0) loadStatuses();
		Integer actionCode = (Integer)
			codesByStatusId.get(String.valueOf(statusId));
		// For example, statusId 5 with no row of its own returns the code registered for status_id
		// 9999.
		return actionCode == null
			? ((Integer) codesByStatusId.get("9999")).intValue()
			: actionCode.intValue();
		}

	public static int actionCodeByType(String typeName)
		{
		if (codesByActionType.size() == 0) loadStatuses();
		Integer actionCode = (Integer) codesByActionType.get(typeName);
		return actionCode == null
			? ((Integer) codesByActionType.get("UNKNOWN")).intValue()
			: actionCode.intValue();
		}
	}
