/*
 * Attaches to document DOC_ID a copy of the stored attachment ATTACH_ID under a new NAME.
 * Content-Type, NAME, DOC_TYPE, SIZE and DOC_ID are validated in that order, each failure raising
 * a code-4 SinkerException. The declared size is checked against the document through
 * DocumentHandler.validateAttachSizes. Then the source Attachment is loaded from the DAO and
 * stored with DocumentHandler.saveAttach, and the new id is returned. isReadOnly is inherited from
 * AttachSaver and returns false.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;

import com.melrinia.sinker.core.Attachment;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.util.XmlElement;

import java.util.Collections;

/**
 * Handler to copy the saved attachment with id "ATTACH_ID" to the document with "DOC_ID"
 */
class AttachCopier extends AttachSaver {

	@Override
	public Response invoke(Request request) throws Exception {
		RequestParam rp = request.param;
		IJeevesDao dao = (IJeevesDao) rp.get("$client_dao");

		String type = rp.getProperty("Content-Type");
		if (type == null)
			throw new SinkerException(
					4,
					Messages.get("AttachTypeNotFound"));
		XmlElement xml = null;
		// Plain "doc/attach" files need no document definition; any other type must resolve to
		// one.
		if (!type.equals("doc/attach") 
				&& (xml = Handler.getDocDefenition(type)) == null)
			throw new SinkerException(
					4,
					Messages.get("AttachTypeNotSupport", type));

		String name = rp.getProperty("NAME");
		if (name == null || name.length() == 0)
			throw new SinkerException(
					4,
					Messages.get("AttachNameNotFound"));

		String docType = rp.getProperty("DOC_TYPE");
		if (docType == null || docType.length() == 0)
			throw new SinkerException(
					4,
					Messages.get("AttachDocTypeNotFound"));

		long size;
		try {
			// SIZE is the size the client declares, not measured from the source attachment; a
			// missing SIZE fails the parse as well.
			size = Long.parseLong(rp.getProperty("SIZE"));
		} catch (NumberFormatException e) {
			throw new SinkerException(4,
					Messages.get("AttachBadSize", rp.getProperty("SIZE")));
		}

		Long docId;
		try {
			docId = new Long(rp.getProperty("DOC_ID"));
		} catch (NumberFormatException e) {
			throw new SinkerException(4,
					Messages.get("DocBadID", rp.getProperty("DOC_ID")));
		}
		
		// The size check runs before the source is loaded, so an oversized request fails without
		// reading the attachment.
		DocumentHandler.validateAttachSizes(dao, Collections.singletonList(Long.valueOf(size)), docId, docType);

		Long copyId;
		try {
			copyId = new Long(rp.getProperty("ATTACH_ID"));
		} catch (NumberFormatException e) {
			throw new SinkerException(4,
					Messages.get("AttachBadID", rp.getProperty("ATTACH_ID")));
		}

		Attachment ea;
		try {
			// DAO counter errors are rewrapped as code-4 errors that keep the original message and
			// cause.
			ea = (Attachment) dao.load(copyId.longValue());
		} catch (CountersException ce) {
			throw new SinkerException(4,
					ce.getMessage(), ce);
		}

		
		Long id = DocumentHandler.saveAttach(dao, docId, ea, name, size, true);

		return new Response(request.uid, id, "object");
	}
}
