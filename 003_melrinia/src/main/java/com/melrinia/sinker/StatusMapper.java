/*
 * Caches how document statuses map to actions, using the "doc_statuses" reference in the main
 * database. Each row maps both its status_id and its action_type to its action_code. Lookups load
 * the maps when they are empty and fall back to the entries for "9999" and "UNKNOWN".
 */
package com.melrinia.sinker;

import com.melrinia.document.DocumentData;
import com.melrinia.sinker.core.Reference;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.ObjectQuery;

import java.util.HashMap;

public final class StatusMapper
{
  // мапинг кода статуса на код действия и типа действия на код действия
  private static HashMap idToAction = new HashMap();
  private static HashMap codeToAction = new HashMap();

  private StatusMapper()
  {
  }

  private static void putStatus(Integer id, String code, Integer action)
  {
    codeToAction.put(code, action);
    // The id is stored as a String, so lookups must use String.valueOf as well.
    idToAction.put(String.valueOf(id), action);
  }

  private synchronized static void loadStatuses()
  {
    DatabaseConnection mainDb = Handler.getMainDatabase();
    try
    {
      ObjectQuery query = new ObjectQuery(Reference.class, "name==\"doc_statuses\"");
      SortableObjectSet result = mainDb.query(query);
      int size = result.size();
      for (int i = 0; i < size; i++)
      {
        DocumentData currentStatus = ((Reference) result.getObject(i)).toDocumentContent();
        // A non-numeric status_id or action_code throws NumberFormatException, which is not caught
        // here.
        putStatus(
          new Integer(currentStatus.getStringField("status_id")),
          currentStatus.getStringField("action_type"),
          new Integer(currentStatus.getStringField("action_code"))
        );
      }
    }
    catch (DocSyncException e)
    {
      // The error is only logged, and the maps keep whatever rows were already added.
      Handler.writeLog("При загрузке статусов из локальной базы данных", e);
    }
  }

  public static int getActionByStatusId(int statusId)
  {
    // Loading repeats on every call while the map is empty, so an empty reference table is queried
    // again each time.
    if (idToAction.size() == 0)
      loadStatuses();

    Integer val = (Integer) idToAction.get(String.valueOf(statusId));
    // An unknown status id falls back to the action stored for status id 9999.
    if (null == val)
      val = (Integer) idToAction.get("9999");

    return val.intValue();
  }

  public static int getActionByType(String actionType)
  {
    if (codeToAction.size() == 0)
      loadStatuses();

    Integer action = (Integer) codeToAction.get(actionType);
    // An unknown action type falls back to the action stored for the "UNKNOWN" type.
    if (action == null)
      action = (Integer) codeToAction.get("UNKNOWN");
    return action.intValue();
  }
}
