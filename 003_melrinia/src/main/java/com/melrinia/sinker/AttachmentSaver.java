/*
 * Accepts an uploaded attachment for a client document and links it to that document. load checks
 * the Content-Type and DOC_TYPE parameters, then checks the declared size against a limit. The
 * limit comes from the client info field ATTACHMENTS_MAX_SIZE, then from a main-database system
 * property, and otherwise is 1 MiB. saveAttachment then inserts a record into an attachment store
 * and writes the bytes. It appends an entry to the document's "A" attribute, updates the document,
 * and writes the commit marker last. If a step after the insert fails, the inserted attachment is
 * deleted.
 */
package com.melrinia.sinker;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.core.Attachment;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.SystemProperty;
import com.melrinia.util.AttachmentStore;
import com.melrinia.util.AttachmentUtil;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.DocOperation;
import com.melrinia.util.Messages;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.util.SessionFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

class AttachmentSaver implements DataLoader
{
  /**
   * 1 MiB, i.e. 1048576 bytes, applies when neither the client info nor the system property gives
   * a limit.
   */
  private static final int DEFAULT_MAX_SIZE = 1 * 1024 * 1024;

  @Override
  public boolean isReusable()
  {
    return false;
  }

  @Override
  public ServiceResponse load(ServiceRequest3 request) throws SinkerException
  {
    Properties params = request.params;
    // The request object supplies the size, name, document id, client id and client database used
    // by the later steps.
    AttachmentRequest req = new AttachmentRequest(this, params);
    String attachType = params.getProperty("Content-Type");
    if (attachType == null)
      throw new SinkerException(4, Messages.getMessage("AttachTypeNotFound"));

    // DOC_TYPE is only checked for presence and non-emptiness; its value is not used further here.
    String docType = params.getProperty("DOC_TYPE");
    if (docType == null || docType.length() == 0)
      throw new SinkerException(4, Messages.getMessage("AttachDocTypeNotFound"));

    // The declared size is checked, not the length of request.data, and the check runs before
    // anything is written.
    checkSize(req.size);

    Attachment attach = new Attachment();
    // request.data must be a byte array, otherwise the cast throws ClassCastException.
    attach.setBytes((byte[]) request.data);
    attach.setType(attachType);
    Long attachId = saveAttachment(attach, req);
    return new ServiceResponse(request.uid, attachId, "object");
  }

  private void checkSize(int size) throws SinkerException
  {
    int maxSize = DEFAULT_MAX_SIZE;
    try
    {
      // The client-level setting takes precedence, and the system property is read only when that
      // field is null.
      String val = (String) Handler.loadClientInfo(Handler.getClientDatabase(), null).getField("ATTACHMENTS_MAX_SIZE");
      if (val != null)
        maxSize = Integer.parseInt(val);
      else
      {
        DatabaseConnection db = Handler.getMainDatabase();
        // Only the first matching property row is used.
        ObjectQuery query = new ObjectQuery(SystemProperty.class, "name=={0}").setParameter(0, "documents.attachments.max_size");
        SortableObjectSet result = db.query(query);
        if (result.size() != 0)
          maxSize = Integer.parseInt(((SystemProperty) result.getObject(0)).value);
      }

      // The limit is inclusive: with the default, a size of 1048576 passes, while 1048577 and 0
      // are rejected.
      if (size <= 0 || size > maxSize)
        throw new SinkerException(4, Messages.getMessage("AttachBadSize", Integer.toString(size)));
    }
    catch (DocSyncException e)
    {
      // A DocSyncException from either lookup is reported as missing system properties, not as a
      // size error.
      throw new SinkerException(4, Messages.getMessage("SystemPropertiesNotFound"));
    }
    catch (NumberFormatException e)
    {
      // A non-numeric limit setting is reported as a bad size, and the message quotes the request
      // size rather than the setting.
      throw new SinkerException(4, Messages.getMessage("AttachBadSize", Integer.toString(size)));
    }
  }

  private Long saveAttachment(Attachment attach, AttachmentRequest req) throws SinkerException
  {
    AttachmentStore attachStore = null;
    Long attachId = null;
    try
    {
      PersistentDocument document = (PersistentDocument) req.clientDb.load(req.docId);
      int status = document.getStatus();
      // Only statuses 0, 1, 6, 9000, 9001 and 9002 accept a new attachment. This rejection is
      // caught by the outer catch and rewrapped as CanNotSaveDocument.
      if (
        status != 0 &&
        status != 1 &&
        status != 6 &&
        status != 9000 &&
        status != 9001 &&
        status != 9002
        )
        throw new SinkerException(4, Messages.getMessage("CanNotResaveDocument"));
      try
      {
        attachStore = SessionFactory.getInstance().openAttachmentStore(req.clientId, req.clientDb);
        // The commit marker is written only after the content and the document update have both
        // succeeded.
        attachStore.beginOperation(DocOperation.INSERT_ATTACH);
        attachId = attachStore.insertAttachment(attach.externalId);
        writeAttachmentData(attachStore, attach, attachId.longValue());
        appendAttachmentInfo(document, attachId.longValue(), req);
        req.clientDb.update(req.docId, document);
        attachStore.writeCommitMarker();
      }
      catch (Exception e)
      {
        // A non-null attachId means the insert succeeded, so the row is removed when writing the
        // content or updating the document fails.
        if (attachId != null)
          attachStore.deleteAttachment(attachId);
        throw e;
      }
      finally
      {
        // The store is stopped on both success and failure.
        if (attachStore != null)
          attachStore.stop();
      }
      return attachId;
    }
    catch (Exception e)
    {
      // Every failure is logged and rethrown as CanNotSaveDocument with code 4, including a
      // CanNotSaveAttach error from writeAttachmentData.
      Handler.writeLog("AttachSaver: " + Messages.getMessage("CanNotSaveDocument"), e);
      throw new SinkerException(4, Messages.getMessage("CanNotSaveDocument"), e);
    }
  }

  private void appendAttachmentInfo(PersistentDocument document, long attachId, AttachmentRequest req) throws SinkerException
  {
    // Each attachment adds one serialized ID/NAME/SIZE entry after the existing value, so "A"
    // accumulates entries.
    DefaultContent info = new DefaultContent("");
    info.set("ID", String.valueOf(attachId));
    info.set("NAME", req.name);
    info.set("SIZE", Integer.toString(req.size));

    String attributeValue = document.getAttribule("A");
    String localAttributeValue = (attributeValue == null) ? "" : attributeValue;

    ByteArrayOutputStream os = new ByteArrayOutputStream();
    try
    {
      // The bytes are encoded with the platform default charset and decoded the same way by
      // os.toString.
      os.write(localAttributeValue.getBytes());
      info.writeTo(os);
    }
    catch (IOException ignore)
    {
    }

    document.setAttribule("A", os.toString());
    // The attachment count goes up by one together with the appended entry.
    AttachmentUtil.addAttachmentCount(document, 1);
  }

  private void writeAttachmentData(AttachmentStore attachStore, Attachment attach, long attachID) throws SinkerException, IOException
  {
    byte[] data = attach.getBytes();
    InputStream stream = null;
    try
    {
      stream = new ByteArrayInputStream(data);
      // The exact array length is passed along with the stream.
      attachStore.saveContent(attachID, stream, data.length);
    }
    catch (Exception e)
    {
      Handler.writeLog("AttachSaver: " + Messages.getMessage("CanNotSaveAttach"), e);
      throw new SinkerException(4, Messages.getMessage("CanNotSaveAttach"), e);
    }
    finally
    {
      if (stream != null)
        stream.close();
    }
  }
}
