/*
 * Handles an attachment upload request for a document. Each parameter is checked in a fixed order:
 * Content-Type, then NAME, DOC_TYPE, SIZE, DOC_ID and ATTACH_ID. The inherited checkAttachmentSize
 * then runs against the document before the Attachment is loaded from the client database session
 * and passed to the inherited saveAttachment. Every rejection becomes a ServiceException with code
 * 4 and a localized message, and the saved id is returned as an object response.
 */
package com.melrinia.sinker;

import com.melrinia.util.ChainedException;
import com.melrinia.util.DatabaseSession;
import com.melrinia.ui.Messages;
import com.melrinia.service.Response;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.sinker.core.Attachment;

import java.util.Properties;

class AttachmentUploader
	extends AttachmentImporter {

	@Override
	public Response handle( ServiceRequest request ) throws ServiceException {

		Properties params = request.parameters;
		DatabaseSession sess = (DatabaseSession)params.get("$client_db");


		// Тип вложения
		String cType = params.getProperty("Content-Type");

		// A missing Content-Type fails here, before any other parameter is read.
		if ( cType == null )
			throw new ServiceException(4,
				Messages.getMessage("AttachTypeNotFound"));

		// Поддерживат ли сервер данный тип вложений
		if ( cType.equals("doc/attach") == false &&
			 SinkerServer.getEntityResource(cType) == null )
			throw new ServiceException(4,
				Messages.getMessage("AttachTypeNotSupport", cType));


		// Проверить наличие основных параметров для создания вложения

		// Имя файла
		String name = params.getProperty("NAME");
		// NAME must be present and non-empty; an empty string is rejected like a missing one.
		if ( name == null || name.length() == 0 )
			throw new ServiceException(4,
				Messages.getMessage("AttachNameNotFound"));

		// Тип вложения
		String docType = params.getProperty("DOC_TYPE");
		if ( docType == null || docType.length() == 0 )
			throw new ServiceException(4,
				Messages.getMessage("AttachDocTypeNotFound"));

		// Размер вложения
		int sz;
		// Integer.parseInt throws NumberFormatException for a missing SIZE as well, so an absent
		// value is reported as a bad size, not as not found.
		try {
			sz = Integer.parseInt(params.getProperty("SIZE"));
		}
		catch (NumberFormatException e) {
			throw new ServiceException( 4,
				Messages.getMessage("AttachBadSize", params.getProperty("SIZE")) );
		}


		// Получить документ
		Long docId = null;
		// new Long(null) also throws NumberFormatException, so a missing DOC_ID ends up in the
		// same DocBadID error as a malformed one.
		try {
			docId = new Long(params.getProperty("DOC_ID"));
		}
		catch (NumberFormatException e) {
			throw new ServiceException(4,
				Messages.getMessage("DocBadID", params.getProperty("DOC_ID")));
		}

		// Проверка на суммарный размер вложений
		checkAttachmentSize(sz, docId, sess);

		// Идентификатор вложения
		Long attId = null;

		// Получить аттач
		Attachment att = null;
		
		try {
			attId = new Long(params.getProperty("ATTACH_ID"));
		}
		catch (NumberFormatException e) {
			throw new ServiceException( 4,
				Messages.getMessage("AttachBadID", 
					params.getProperty("ATTACH_ID")));
		}

		// A load failure keeps the underlying ChainedException as the cause and reuses its
		// message.
		try {
			att = (Attachment)sess.load( attId );
		}
		catch ( ChainedException e1 ) {
				throw new ServiceException( 4,
					e1.getMessage(), e1 );
		}

		// Сохранить вложение
		Long id = saveAttachment(docId, att, name, sz, sess, true);
		
		// The response carries the id returned by saveAttachment, not the ATTACH_ID sent in the
		// request.
		return new Response(request.queryName, id, "object");
	}
}
