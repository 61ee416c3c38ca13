/*
 * Stores an attachment for a document and links it to that document. handle validates the request
 * parameters and takes the bytes from an uploaded file when the content type is "doc/attach"; for
 * other registered types it serialises the KeyValueContent request context. saveAttachment inserts
 * the bytes as an Attachment, appends an ID/NAME/SIZE record to the document's "A" attribute and
 * "#id," to its "AH" attribute, then updates the document. A database error after the insert
 * deletes the attachment again, and validation failures are reported as ServiceException with code
 * 4.
 */
package com.melrinia.sinker;

import com.melrinia.util.ChainedException;
import com.melrinia.util.DatabaseSession;
import com.melrinia.ui.EncodedText;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.Messages;
import com.melrinia.service.Response;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.sinker.core.Attachment;
import com.melrinia.sinker.core.PersistentDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

class AttachmentImporter implements RequestHandler
{
	public boolean usesClientDb()
    {
		return false;
    }

	public Response handle(ServiceRequest request) throws ServiceException
    {
		Properties params = request.parameters;
		
		// The document database session arrives inside the parameters under "$client_db" rather
		// than as a separate argument.
		DatabaseSession dataSession = (DatabaseSession) params.get("$client_db");
		
		String attachmentType = params.getProperty("Content-Type");
		if (attachmentType == null)
        {
			throw new ServiceException(
			  4,
			  Messages.getMessage("AttachTypeNotFound"));
        }
		
		// "doc/attach" is always accepted; any other type needs an entity resource registered with
		// SinkerServer.
		if (!attachmentType.equals("doc/attach") &&
			SinkerServer.getEntityResource(attachmentType) == null)
        {
			throw new ServiceException(
			  4,
			  Messages.getMessage("AttachTypeNotSupport", attachmentType));
        }
		
		String attachName = params.getProperty("NAME");
		// NAME may be absent, but an empty NAME is rejected.
		if ((attachName != null) && (attachName.length() == 0))
        {
			throw new ServiceException(
			  4,
			  Messages.getMessage("AttachNameNotFound"));
        }

		String docType = params.getProperty("DOC_TYPE");
		if ((docType == null) || (docType.length() == 0))
        {
			throw new ServiceException(
			  4,
			  Messages.getMessage("AttachDocTypeNotFound"));
        }

		// SIZE must be present and numeric; otherwise Integer.parseInt throws
		// NumberFormatException, outside the ServiceException handling used for DOC_ID.
		int attachSize = Integer.parseInt(params.getProperty("SIZE"));
		Long docId;
		try
        {
			// A missing DOC_ID also lands in this catch, since the Long constructor throws
			// NumberFormatException for null.
			docId = new Long(params.getProperty("DOC_ID"));
        }
		catch (NumberFormatException nfe) {
			throw new ServiceException(
			  4,
			  Messages.getMessage("DocBadID", params.getProperty("DOC_ID")));
        }

		// Stays true only for file uploads; when false, saveAttachment replaces the document's
		// existing attachments instead of adding to them.
		boolean isNewApi = true;
		byte[] attachmentBytes = null;
		
		if (attachmentType.equals("doc/attach"))
        {
			// Only file uploads are checked against the size limit, and the check runs before the
			// file is read.
			checkAttachmentSize(attachSize, docId, dataSession);
			File attachFile = (File) request.context;
			attachmentBytes = readFileBytes(attachFile, attachSize);
        }
		else
        {
			try
            {
				// For non-file types the request context must be a KeyValueContent; its serialised
				// form becomes the attachment bytes, and a write failure becomes a
				// ServiceException.
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				((KeyValueContent) request.context).writeTo(buf);
				attachmentBytes = buf.toByteArray();
				isNewApi = false;
            }
			catch (IOException ie) { throw new ServiceException(
			  4, ie.getMessage(), ie); }
        }
		
		Attachment attachment = new Attachment();
		attachment.setBytes(attachmentBytes);
		attachment.setType(attachmentType);

		Long resultId = saveAttachment(docId, attachment, attachName, attachSize, dataSession, isNewApi);

		return new Response(request.queryName, resultId, "object");
    }

	protected void checkAttachmentSize(
	  int attachmentSize, Long docId, DatabaseSession dataSession) throws ServiceException
    {
		// The default limit of 1048576 bytes caps the total size of a document's attachments
		// unless the client attribute "documents.attachments.client.max_size" sets another value.
		final int ATTACHMENT_MAX_SIZE_DEFAULT = 1048576;

		try
        {
			int attachmentsMaxSize = ATTACHMENT_MAX_SIZE_DEFAULT;

			DatabaseSession databaseProperties = SinkerServer.getClientDb();
			String propertyValue = SinkerServer.readClientAttribute(
			  databaseProperties,
			  "documents.attachments.client.max_size");
			if (propertyValue != null)
            {
				attachmentsMaxSize = Integer.parseInt(propertyValue);
            }

			PersistentDocument document =
			  (PersistentDocument) dataSession.load(docId);


			int docAttachmentsSize = 0;
			// Existing records are read one after another from "A" in Cp1251 and their SIZE fields
			// summed; reading stops at the first empty record, and an IOException keeps whatever
			// sum was reached.
			String attachments = document.getAttribule("A");


			if ((attachments != null) && (attachments.length() > 0))
            {
				try
                {
					ByteArrayInputStream bais = new ByteArrayInputStream(
					  attachments.getBytes("Cp1251"));
					KeyValueContent attachRec = new KeyValueContent(bais, "Cp1251");
					while (attachRec.size() > 0)
                    {
						String attSize = (String) attachRec.getFieldValue("SIZE");
						if (attSize != null) {
							docAttachmentsSize += Integer.parseInt(attSize);
                        }

						attachRec = new KeyValueContent(bais, "Cp1251");
                    }
                }
				catch (IOException e)
                { }
            }
			// The new size must be positive and, added to the sizes already attached, within the
			// limit; e.g. with limit 1048576 and 1000000 bytes attached, a 50000-byte upload
			// totals 1050000 and is rejected.
			if (((attachmentSize <= 0) || (attachmentSize > attachmentsMaxSize)) ||
				((docAttachmentsSize + attachmentSize) > attachmentsMaxSize))
            {
				throw new ServiceException(
				  4,
				  Messages.getMessage("AttachBadSize", Integer.toString(attachmentSize)));
            }
        }
		catch (ChainedException e)
        {
            // A database error while reading the limit or loading the document is reported as
            // missing system properties.
            throw new ServiceException(
			  4,
			  Messages.getMessage("SystemPropertiesNotFound"));
        }
		catch (NumberFormatException nfe)
        {
			// A non-numeric limit or stored SIZE is reported as a bad size for the new attachment.
			throw new ServiceException(
			  4,
			  Messages.getMessage("AttachBadSize", Integer.toString(attachmentSize)));
        }
    }

	private byte[] readFileBytes(File file, int attachSize) throws ServiceException
    {
		if (!file.exists())
        {
			throw new ServiceException(
			  4,
			  Messages.getMessage("FileNotFound", file));
        }

		FileInputStream ais = null;
		try
        {
			byte[] attBytesStorage = new byte[attachSize];
			ais = new FileInputStream(file);
			ais.read(attBytesStorage, 0, attachSize);
			return attBytesStorage;
        }
		catch (IOException e)
        {
			SinkerServer.logError(
			  "AttachSaver: " + Messages.getMessage("IOError", file.getName()), e);
			throw new ServiceException(
			  4,
			  Messages.getMessage("IOError", file.getName()), e);
        }
		finally
        {
			if (ais != null) {
				try { ais.close(); } catch (IOException ie) { }
            }
        }
    }

	/**
	 * attachId stays 0 until the insert succeeds, which tells the error handler below whether
	 * there is a stored attachment to delete.
	 */
	protected Long saveAttachment(Long docId, Attachment attachment, String attachmentName, int attachSize, DatabaseSession dataSession, boolean isNewApi)
    throws ServiceException
    {
		Long attachId = new Long(0);
		try
        {
			PersistentDocument document = (PersistentDocument) dataSession.load(docId);

			final int documentStatus = document.getStatus();

			// only documents in these states may get attachments
			if (!(documentStatus == 0 ||
				documentStatus == 1 ||
				documentStatus == 6 ||
				documentStatus == 9000 ||
				documentStatus == 9001 ||
				documentStatus == 9002 ||
                documentStatus == 10))
            {
				throw new ServiceException(
				  4,
				  Messages.getMessage("CanNotResaveDocument"));
            }

			attachId = storeAttachment(attachment, dataSession);
			
			KeyValueContent attachInfoRec = new KeyValueContent("");
			attachInfoRec.setField("ID", attachId.toString());
			attachInfoRec.setField("NAME", attachmentName);
			attachInfoRec.setField("SIZE", Integer.toString(attachSize));

			String attachmentsData = document.getAttribule("A");
			if (attachmentsData == null) {
				attachmentsData = "";
            }

			if (!isNewApi)
            {
				// replace the previous attachments: delete all but the first record
				try
                {
					ByteArrayInputStream bais = new ByteArrayInputStream(
					  attachmentsData.getBytes("Cp1251"));
					// The first record is kept out of the deletion loop; each later record's ID
					// names an attachment row to delete, and any exception simply ends the loop.
					EncodedText attachRec = new EncodedText(bais, "Cp1251");

					while (bais.available() > 0)
                    {
						attachRec = new EncodedText(bais, "Cp1251");
						dataSession.delete(new Long(attachRec.getString("ID")));
                    }
                }
				catch (Exception ie)
                { }
				
				// After this clean-up both the record list and the "AH" id list start empty, so
				// only the new attachment stays linked.
				attachmentsData = "";

				document.setAttribule("AH", "");
            }

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try
            {
				baos.write(attachmentsData.getBytes("Cp1251"));
				attachInfoRec.writeTo(baos);
            }
			catch (IOException ie)
            { }
		
			try
            {
				document.setAttribule(
				  "A",
				  baos.toString("Cp1251"));
            }
			catch (UnsupportedEncodingException ee)
            { }

			// Ids are kept as "#id," entries; e.g. "#12," plus a new id 15 becomes "#12,#15,".
			String attachIdEntry = ("#" + attachId.toString());
			String attachIds =
			  document.getAttribule("AH");
			if ((attachIds == null) || (attachIds.length() == 0)) {
				attachIds = (attachIdEntry + ",");
            }
			else {
				attachIds = (attachIds + attachIdEntry + ",");
            }
            
			document.setAttribule("AH", attachIds);

			dataSession.update(docId, document);
        }
		catch (ChainedException ce)
        {
			// Undoes the insert when a later database step fails; a failure of that delete is
			// ignored so the original error is the one reported.
			if (attachId.longValue() != 0)
            {
				try
                { dataSession.delete(attachId); }
				catch (ChainedException dee)
                { }
            }

			SinkerServer.logError(
			  "AttachSaver: " + Messages.getMessage("CanNotSaveDocument"), ce);
			
            throw new ServiceException(
			  4,
			  Messages.getMessage("CanNotSaveDocument"),
			  ce);
        }
		
		return attachId;
    }

	private Long storeAttachment(Attachment attachment, DatabaseSession dataSession) throws ServiceException
    {
		try
        {
			return dataSession.insert(attachment);
        }
		catch (ChainedException ce)
        {
			SinkerServer.logError(
			  "AttachSaver: " + Messages.getMessage("CanNotSaveAttach"), ce);
            throw new ServiceException(
			  4,
			  Messages.getMessage("CanNotSaveAttach"),
			  ce);
        }
    }
}
