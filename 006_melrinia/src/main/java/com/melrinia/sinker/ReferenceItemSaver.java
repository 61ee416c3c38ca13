/*
 * Inserts or updates a reference item of type SID and records a ReplicationStatus for it. handle
 * uses the sub-client database when SUBCLIENT_ID is given and the request's client database
 * otherwise. It takes the content either directly or from a ContentHolder. For a known type it
 * first runs updateDefaultAccount, then inserts when IDD is absent or updates record IDD, and
 * answers "ID=<id>". Retrying a request without IDD would insert another record, and isSafeToRetry
 * returns false.
 */
package com.melrinia.sinker;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.core.Reference;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.support.DocQuery;
import com.melrinia.support.DocStorage;
import com.melrinia.support.IconFactory;
import com.melrinia.support.ProcessingException;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.support.ReferenceTypeChecker;
import com.melrinia.support.RequestContext;
import com.melrinia.support.Response;
import com.melrinia.support.BankUtils;

import java.util.Properties;

public class ReferenceItemSaver implements RequestHandler
{
  @Override
  public boolean isSafeToRetry() { return false; }
  @Override
  public Response handle(RequestContext context) throws SinkerException
  {
    Properties params = context.params;

    String sid = params.getProperty("SID");
    if(sid == null) throw new SinkerException(4, IconFactory.getMessage("ParamNotFound", "SID"));

    DocStorage db;
    String subclientId = params.getProperty("SUBCLIENT_ID");
    if(subclientId == null)
      db = (DocStorage) params.get("$client_db");
    else
      db = Handler.getSubDatabase(subclientId);
    
    String id = params.getProperty("IDD");
    DefaultContent dc;
    
    if(context.data instanceof DefaultContent)
      dc = (DefaultContent) context.data;
    else
    {
      // Any data that is not a DefaultContent is cast to ContentHolder, so other types fail with
      // ClassCastException.
      dc = ((com.melrinia.document.ContentHolder)context.data).getContent();
    }
    if(ReferenceTypeChecker.isKnownType(sid))
    {
      // Defaults are cleared before the save on both paths. When updating an alias that is already
      // the default, that record is cleared too and is then rewritten from dc, which restores its
      // flag.
      updateDefaultAccount(db, dc, sid);
      if(id == null)
        id = insertReference(db, sid, dc).toString();
      else
        updateReference(db, new Long(id), dc);
    }
    else throw new SinkerException(4, IconFactory.getMessage("UnknownRefernceType", sid));
    return new Response(context.requestId, "ID=" + id, "object");
  }
  protected Long insertReference(DocStorage db, String sid, DefaultContent dc) throws SinkerException
  {
    try
    {
      Reference r = new Reference();
      r.setName(sid);
      r.fromDefaultContent(dc);
      Long refId = db.insert(r);
      // The reference and its "add" status are two separate inserts. If the second one fails, the
      // reference already exists, and the caller still gets CanNotInsertRecord.
      db.insert(new ReplicationStatus(refId, "add"));
      return refId;
    }
    catch(ProcessingException e)
    {
      Handler.writeLog("ReferenceItemSaver: " + IconFactory.getMessage("CanNotInsertRecord"), e);
      throw new SinkerException(4, IconFactory.getMessage("CanNotInsertRecord"), e);
    }
  }

  protected void updateReference(DocStorage db, Long docId, DefaultContent dc) throws SinkerException
  {
    try
    {
      Reference entity = (Reference)db.load(docId);
      // A record waiting for commit cannot be edited. The StatusChangeException is turned into a
      // SinkerException that joins both messages.
      if(entity.isWaitCommit()) throw new StatusChangeException();
      SortableObjectSet result = db.query(new DocQuery(ReplicationStatus.class, "doc_id=={0}").setParam(0, docId));
      // An existing status is left as it is, so a record inserted with "add" and not yet
      // replicated keeps that mark after edits.
      if(result.size() == 0) db.insert(new ReplicationStatus(docId, "update"));
      entity.fromDefaultContent(dc);
      db.update(docId, entity);
    }
    catch(ProcessingException e)
    {
      Handler.writeLog("ReferenceItemSaver: " + IconFactory.getMessage("CanNotUpdateRecord"), e);
      throw new SinkerException(4, IconFactory.getMessage("CanNotUpdateRecord"), e);
    }
    catch(StatusChangeException e)
    {
      Handler.writeLog("ReferenceItemSaver:" + IconFactory.getMessage("CanNotUpdateRecord"), e);
      throw new SinkerException(4, IconFactory.getMessage("CanNotUpdateRecord") + " " + IconFactory.getMessage("CanNotWorkReplDocument"));
    }
  }

  /**
   * Rejects s when BankUtils reports a character outside cp1251, and puts doctype and that
   * character in the message.
   */
  public void checkDocument(String doctype, String s) throws SinkerException
  {
    String bad = BankUtils.findInvalidCp1251Char(s);
    if(bad != null) throw new SinkerException(4, IconFactory.getMessage("CanNotSaveBadDocument", new String[]{doctype, bad}));
    
  }
    
  // Clears the default flag (field 4) on existing account aliases when the saved one is marked as default
  private void updateDefaultAccount(DocStorage db, DefaultContent dc, String sid) throws SinkerException
  {
	  try{
		  if (!sid.equals("account_alias"))
			  return;
		  
		  // Only a saved alias whose field 4 is "1" triggers the clearing; any other value returns
		  // at once.
		  if (!dc.getValue("4").equals("1"))
			  return;
		  
		  // An empty field 2 means no contragent. A non-empty value must parse as an Integer, or
		  // the query parameter throws NumberFormatException.
		  boolean hasContragent = dc.getValue("2").length() != 0;
		  
		  DocQuery query_count = null;
		  if(hasContragent){
			  query_count = new DocQuery(Reference.class, "name==\"account_alias\" && content.4==1 && content.2=={0}");
			  query_count.setParam(0, new Integer(dc.getValue("2")));
		  }else{
			  query_count = new DocQuery(Reference.class, "name==\"account_alias\" && content.4==1");
		  }		  
		  SortableObjectSet q_result = db.query(query_count);
		      
		  for(int i = 0; i < q_result.size(); i++)
		  {		      	  
		      Long id = q_result.getId(i);
		      Reference ref = (Reference)q_result.get(i);		      
		      // Without a contragent the query matches every default alias, and those with
		      // content[2] set are skipped. Example: existing defaults A (content[2] null) and B
		      // (content[2] "5"), saving a default with empty field 2, clears only A. Saving with
		      // field 2 "5" clears only defaults whose content.2 is 5.
		      if (!hasContragent && ref.content[2]!=null)
		    	  continue;
		      ref.content[4] = "0";
			  db.update(id, ref);
			  // An "update" status is added only when the record has no status yet, the same rule
			  // updateReference follows.
			  if(db.query(new DocQuery(ReplicationStatus.class, "doc_id=={0}").setParam(0, id)).size() == 0) db.insert(new ReplicationStatus(id, "update"));
			  
		  }
	  } catch (ProcessingException e)
      {
        Handler.writeLog("ReferenceItemSaver (default account update): " + IconFactory.getMessage("CanNotUpdateRecord"), e);
        throw new SinkerException(4, IconFactory.getMessage("CanNotUpdateRecord"), e);
      }  

  }
}
