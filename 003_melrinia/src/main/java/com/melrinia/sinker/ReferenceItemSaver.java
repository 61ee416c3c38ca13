/*
 * Saves a single reference record sent by the client and replies "ID=<id>". load picks the client
 * database or a sub-client database, normalises the request data to a DefaultContent, and resets
 * other default account aliases through updateDefaultAccounts. It then inserts a new record, or
 * updates the one named by IDD, through insertReference or updateReference. Each change also
 * writes a ReplicationStatus row ("add" or "update") so later synchronisation can pick it up.
 * checkDocument separately rejects content for which CodecUtils reports an invalid cp1251
 * character.
 */
package com.melrinia.sinker;

import com.melrinia.util.CodecUtils;
import com.melrinia.util.Messages;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocumentTypes;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.ServiceResponse;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;
import com.melrinia.sinker.core.Reference;
import com.melrinia.sinker.core.ReplicationStatus;

import java.util.Properties;

public class ReferenceItemSaver implements DataLoader {
  @Override
  public boolean isReusable() {
    return false;
  }

  @Override
  public ServiceResponse load(ServiceRequest3 request) throws SinkerException {
    Properties params = request.params;

    String sid = params.getProperty("SID");
    if ( sid == null ) {
      throw new SinkerException(4, Messages.getMessage("ParamNotFound", "SID"));
    }

    String rid = params.getProperty("SUBCLIENT_ID");
    DatabaseConnection db = null;
    // SUBCLIENT_ID, when present, overrides the client database taken from the request.
    if (rid == null) {
      db = (DatabaseConnection) params.get("$client_db");
    } else {
      db = Handler.getSubDatabase(rid);
    }

    String referenceId = params.getProperty("IDD");
    DefaultContent dc;

    // Request data may come either as a ready DefaultContent or as DocumentData that is flattened
    // here.
    if (request.data instanceof DefaultContent) {
      dc = (DefaultContent) request.data;
    } else {
      dc = ((DocumentData)request.data).toContent();
    }

    if ( DocumentTypes.isKnownType(sid) ) {
      // Default accounts are reset before the save, so the record saved afterwards keeps its own
      // default flag even if the reset touched it.
      updateDefaultAccounts(db, dc, sid);

      // Without IDD a new record is inserted and its generated id is returned; with IDD that
      // record is updated and the same id is echoed.
      if (referenceId == null) {
        referenceId = insertReference(db, sid, dc).toString();
      } else {
        updateReference(db, new Long(referenceId), dc);
      }

      return new ServiceResponse(request.uid, "ID="+referenceId, "object");
    } else {
      throw new SinkerException(4, Messages.getMessage("UnknownRefernceType", sid));
    }
  }

  protected Long insertReference(DatabaseConnection db, String sid, DefaultContent dc) throws SinkerException {
    try {
      Reference ref = new Reference();
      ref.setName(sid);
      ref.fromDefaultContent(dc);
      Long id = db.insert(ref);
      // The "add" row uses the id just generated, so it must follow the record insert.
      db.insert(new ReplicationStatus(id, "add"));
      return id;
    } catch (DocSyncException e) {
      Handler.writeLog("ReferenceItemSaver: " + Messages.getMessage("CanNotInsertRecord"), e);
      throw new SinkerException(4, Messages.getMessage("CanNotInsertRecord"), e);
    }
  }

  protected void updateReference(DatabaseConnection db, Long id, DefaultContent dc) throws SinkerException {
    try {
      Reference ref = (Reference) db.load(id);
      // A record still waiting for commit is refused, and the caller gets the combined message
      // below.
      if (ref.isWaitCommit()) throw new WaitCommitException();
      ObjectQuery query = new ObjectQuery(ReplicationStatus.class, "doc_id=={0}");
      query.setParameter(0, id);
      SortableObjectSet res = db.query(query);

      // An "update" row is added only when no status row exists for the record, so an earlier
      // pending "add" or "update" is kept.
      if( res.size() == 0) {
        db.insert(new ReplicationStatus(id, "update"));
      }
      ref.fromDefaultContent(dc);
      db.update(id, ref);

    } catch (DocSyncException e) {
      Handler.writeLog("ReferenceItemSaver: " + Messages.getMessage("CanNotUpdateRecord"), e);
      throw new SinkerException(4, Messages.getMessage("CanNotUpdateRecord"), e);
    } catch (WaitCommitException e) {
      Handler.writeLog("ReferenceItemSaver:" + Messages.getMessage("CanNotUpdateRecord"), e);
      throw new SinkerException(4, Messages.getMessage("CanNotUpdateRecord") + " " + Messages.getMessage("CanNotWorkReplDocument"));
    }
  }

  /**
   * A non-null result from CodecUtils is the offending text, reported together with the document
   * name.
   */
  public void checkDocument(String docName, String ctnt) throws SinkerException {
    String badString = CodecUtils.findInvalidCp1251Char(ctnt);
    if ( badString != null ) {
      throw new SinkerException(4,
              Messages.getMessage("CanNotSaveBadDocument", new String[] {docName, badString}));
    }
  }

  /**
   * When an account_alias is saved with field 4 set to "1", field 4 is cleared on the other
   * aliases that have it set. If field 2 is non-empty, only aliases with the same field 2 are
   * cleared; otherwise only aliases whose field 2 is null. Each cleared record gets an "update"
   * replication row unless one already exists.
   */
  private void updateDefaultAccounts(DatabaseConnection db, DefaultContent dc, String sid) throws SinkerException {
    try{
      if ( sid.equals("account_alias") && dc.getValue("4").equals("1")){
        boolean forCompany = dc.getValue("2").length() != 0;

        ObjectQuery query;
        if (forCompany) {
          query = new ObjectQuery(Reference.class,
                  "name==\"account_alias\" && content.4==1 && content.2=={0}");
          // Field 2 must hold an integer here, since new Integer throws on other text.
          query.setParameter(0, new Integer(dc.getValue("2")));
        } else {
          query = new ObjectQuery(Reference.class, "name==\"account_alias\" && content.4==1");
        }

        SortableObjectSet result = db.query(query);
        for (int i=0; i<result.size(); i++) {
          Long id = result.getKey(i);
          Reference ref = (Reference) result.getObject(i);
          // Without a company filter the query returns every default alias, so this check limits
          // the reset to aliases with no company.
          if ( forCompany || ref.content[2] == null ) {
            ref.content[4] = "0"; // reset it to 0
            db.update(id, ref);
            ObjectQuery rsQuery = new ObjectQuery(ReplicationStatus.class, "doc_id=={0}");
            rsQuery.setParameter(0, id);
            if (db.query(rsQuery).size() == 0) {
              db.insert(new ReplicationStatus(id, "update"));
            }
          }
        }
      }
    } catch (DocSyncException e) {
      Handler.writeLog("ReferenceItemSaver (default account update): " + Messages.getMessage("CanNotUpdateRecord"), e);
      throw new SinkerException(4, Messages.getMessage("CanNotUpdateRecord"), e);
    }
  }
}
