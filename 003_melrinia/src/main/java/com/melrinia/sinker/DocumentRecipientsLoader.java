/*
 * Returns a document's RCPT attribute. load validates Content-Type against the handler's document
 * definitions and parses ID as a Long. loadRecipients then loads the document from the client
 * database found in params. A missing attribute gives an empty string, and load failures are
 * logged and wrapped with code 4.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.Messages;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;

import java.util.Properties;

public class DocumentRecipientsLoader implements DataLoader
{
  @Override
  public boolean isReusable()
  {
    return true;
  }

  @Override
  public ServiceResponse load(ServiceRequest3 request) throws SinkerException
  {
    Properties params = request.params;
    // The connection is taken from params under "$client_db" rather than opened here.
    DatabaseConnection db = (DatabaseConnection) params.get("$client_db");

    String contentType = params.getProperty("Content-Type");
    if (contentType == null)
      throw new SinkerException(4, Messages.getMessage("ParamNotFound", "ContentType"));

    // Content-Type is only validated; it plays no part in finding the document.
    if (Handler.getDocDefenition(contentType) == null)
      throw new SinkerException(4, Messages.getMessage("UnknownDocumentType", contentType));

    String id = params.getProperty("ID");
    if (id == null)
      throw new SinkerException(4, Messages.getMessage("ParamNotFound", "ID"));

    // The -1 value is always either replaced by the parsed id or left behind by the thrown
    // exception.
    Long docId = new Long(-1);
    try
    {
      docId = new Long(id);
    }
    catch (NumberFormatException e)
    {
      throw new SinkerException(4, Messages.getMessage("DocBadID"));
    }
    return new ServiceResponse(request.uid, loadRecipients(docId, db), "object");
  }

  private String loadRecipients(Long docId, DatabaseConnection db) throws SinkerException
  {
    try
    {
      PersistentDocument doc = (PersistentDocument) db.load(docId);
      String recipients = doc.getAttribule("RCPT");
      // A null attribute becomes "", so the response never carries null.
      if (recipients == null)
        return "";

      return recipients;
    }
    catch (DocSyncException e)
    {
      Handler.writeLog("DocumentRecipientsLoader: " + Messages.getMessage("CanNotLoadDocument"), e);
      throw new SinkerException(4, Messages.getMessage("CanNotLoadDocument"), e);
    }
  }
}
