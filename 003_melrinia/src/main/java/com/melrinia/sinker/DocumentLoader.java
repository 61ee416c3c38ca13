/*
 * Loads one stored document by its numeric id from the client database carried in the request and
 * returns it as a flat content tagged "object". load takes the connection from the "$client_db"
 * parameter and passes it to buildContent. buildContent checks Content-Type and IDL, fetches the
 * document through loadDocument, and copies its id, version, status and selected attributes into
 * the document's default content. A non-empty BID attribute is turned into a branch code via
 * ReferenceContentsLoader, and the A attribute is parsed into a list of attachment contents.
 */
package com.melrinia.sinker;

import com.melrinia.util.ConfigSection;
import com.melrinia.util.Messages;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.ServiceResponse;
import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.core.PersistentDocument;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

public class DocumentLoader implements DataLoader {

  @Override
  public boolean isReusable() {
    return true;
  }

  @Override
  public ServiceResponse load(ServiceRequest3 request) throws SinkerException {
    DatabaseConnection db = (DatabaseConnection) request.params.get("$client_db");
    return buildContent(db, request.params, request);
  }

  protected ServiceResponse buildContent(DatabaseConnection db, Properties data, ServiceRequest3 request) throws SinkerException {
    String doctype = data.getProperty("Content-Type");
    if (doctype == null) {
      // A missing type fails with code 4 before any database access, as do an unregistered type
      // and a missing IDL below.
      throw new SinkerException(4, Messages.getMessage("ParamNotFound", "Content-Type"));
    }

    if (Handler.getDocDefenition(doctype) == null) {
      throw new SinkerException(4, Messages.getMessage("UnknownDocumentType", doctype));
    }

    String idl = data.getProperty("IDL");
    if (idl == null) {
      throw new SinkerException(4, Messages.getMessage("ParamNotFound", "IDL"));
    }
    // IDL must be a decimal number, since new Long throws NumberFormatException otherwise.
    PersistentDocument pDoc = loadDocument(db, new Long(idl));

    DefaultContent content = pDoc.getDefaultCont();
    content.set("ID", idl);
    content.set("EXT_ID", pDoc.getExternalID());
    content.set("CT", doctype);
    content.set("V", Integer.toString(pDoc.getVersion()));
    content.set("ST", Integer.toString(pDoc.getStatus()));
    content.set("C", pDoc.getAttribule("C"));
    content.set("CC", pDoc.getAttribule("CC"));
    content.set("SIGNS", pDoc.getAttribule("SGS"));
    content.set("M", pDoc.getAttribule("M"));

    // SS is only ever set here, and only to "1", so callers see it only while the document waits
    // for commit.
    if (pDoc.isWaitCommit()) {
      content.set("SS", "1");
    }

    String bid = pDoc.getAttribule("BID");
    if (bid != null && bid.length() != 0) {
      ReferenceContentsLoader rcl = new ReferenceContentsLoader();
      // The "1." prefix sends resolveReference to the main database when bank_branches is a known
      // type, and the empty Properties means no filter and no paging.
      ConfigSection di = rcl.resolveReference("1.bank_branches", new Properties() , Handler.getMainDatabase());

      content.set("BB", (String)di.lookupValue("bic", "branch_id", bid));
    }

    String atts = pDoc.getAttribule("A");
    if (atts != null && atts.length() > 0) {
      try {
        Vector attachments = new Vector();
        // The bytes use the platform default charset.
        ByteArrayInputStream bais = new ByteArrayInputStream(atts.getBytes());

        DefaultContent att = new DefaultContent(bais, null);
        // Each new DefaultContent reads the next record from the same stream, so records are
        // consumed in order, and a record with no keys ends the list.
        while (att.getNumKeys() > 0) {

          // Every attachment is tagged with the owning document's id so it can be traced back
          // after leaving this method.
          att.set("DOC_ID", idl);
          attachments.addElement(att);

          att = new DefaultContent(bais, null);
        }

        content.set("ATTS", attachments, "");
      } catch (IOException e) {}
    }

    return new ServiceResponse(request.uid, content, "object");
  }

  /**
   * Database errors are logged and rethrown as a code-4 SinkerException that keeps the cause; the
   * cast requires the id to refer to a PersistentDocument.
   */
  protected PersistentDocument loadDocument(DatabaseConnection db, Long idl) throws SinkerException {
    try {
      return (PersistentDocument) db.load(idl);
    } catch (DocSyncException e) {
      Handler.writeLog("DocumentLoader: " + Messages.getMessage("CanNotLoadDocument"), e);
      throw new SinkerException(4, Messages.getMessage("CanNotLoadDocument"), e);
    }
  }
}
