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
      throw new SinkerException(4, Messages.getMessage("ParamNotFound", "Content-Type"));
    }

    if (Handler.getDocDefenition(doctype) == null) {
      throw new SinkerException(4, Messages.getMessage("UnknownDocumentType", doctype));
    }

    String idl = data.getProperty("IDL");
    if (idl == null) {
      throw new SinkerException(4, Messages.getMessage("ParamNotFound", "IDL"));
    }
    PersistentDocument pDoc = loadDocument(db, new Long(idl));

    DefaultContent data1 = pDoc.getDefaultCont();
    data1.set("ID", idl);
    data1.set("EXT_ID", pDoc.getExternalID());
    data1.set("CT", doctype);
    data1.set("V", Integer.toString(pDoc.getVersion()));
    data1.set("ST", Integer.toString(pDoc.getStatus()));
    data1.set("C", pDoc.getAttribule("C"));
    data1.set("CC", pDoc.getAttribule("CC"));
    data1.set("SIGNS", pDoc.getAttribule("SGS"));
    data1.set("M", pDoc.getAttribule("M"));

    if (pDoc.isWaitCommit()) {
      data1.set("SS", "1");
    }

    String bid = pDoc.getAttribule("BID");
    if (bid != null && bid.length() != 0) {
      ReferenceContentsLoader rcl = new ReferenceContentsLoader();
      ConfigSection di = rcl.resolveReference("1.bank_branches", new Properties() , Handler.getMainDatabase());

      data1.set("BB", (String)di.lookupValue("bic", "branch_id", bid));
    }

    String atts = pDoc.getAttribule("A");
    if (atts != null && atts.length() > 0) {
      try {
        Vector attachments = new Vector();
        ByteArrayInputStream bais = new ByteArrayInputStream(atts.getBytes());

        DefaultContent att = new DefaultContent(bais, null);
        while (att.getNumKeys() > 0) {

          att.set("DOC_ID", idl);
          attachments.addElement(att);

          att = new DefaultContent(bais, null);
        }

        data1.set("ATTS", attachments, "");
      } catch (IOException e) {}
    }

    return new ServiceResponse(request.uid, data1, "object");
  }

  protected PersistentDocument loadDocument(DatabaseConnection db, Long idl) throws SinkerException {
    try {
      return (PersistentDocument) db.load(idl);
    } catch (DocSyncException e) {
      Handler.writeLog("DocumentLoader: " + Messages.getMessage("CanNotLoadDocument"), e);
      throw new SinkerException(4, Messages.getMessage("CanNotLoadDocument"), e);
    }
  }
}
