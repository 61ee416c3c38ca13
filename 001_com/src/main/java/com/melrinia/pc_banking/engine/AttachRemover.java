package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

/**
 * Handler to perform attach deleting with "ID" from document with "DOC_ID".
 */
class AttachRemover implements RequestHandler {

	/**
	 * Deletes attachment ID from document DOC_ID; all three parameters are checked before anything
	 * is removed.
	 */
	@Override
	public boolean isReadOnly() {return false;}

	@Override
	public Response invoke(Request request) throws Exception {
		RequestParam rp = request.param;

		IJeevesDao dao = (IJeevesDao) rp.get("$client_dao");

		String docType = rp.getProperty("DOC_TYPE");
		if (docType == null || docType.length() == 0)
			throw new SinkerException(4,
					Messages.get("AttachDocTypeNotFound"));

		Long docId;
		try {
			docId = new Long(rp.getProperty("DOC_ID"));
		} catch (NumberFormatException e) {
			throw new SinkerException(4,
					Messages.get("DocBadID", rp.getProperty("DOC_ID")));
		}

		Long remId;
		try {
			remId = new Long(rp.getProperty("ID"));
		} catch (NumberFormatException e) {
			throw new SinkerException(4,
					Messages.get("AttachBadID", rp.getProperty("ID")));
		}

		DocumentHandler.deleteAttach(dao, docId, remId);
		// Success returns an empty string as the payload.
		return new Response(request.uid, "", "object");
	}
}
