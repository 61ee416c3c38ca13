/*
 * Stores new attachment content, sent as a map in the request data, against document DOC_ID. It
 * requires an Attach-Doc-Type that has a document definition, a non-empty DOC_TYPE and a numeric
 * DOC_ID. NAME may be absent but not empty. The map is serialized for that type by
 * ContentConverter.mapToBytes and saved with DocumentHandler.saveAttach, and the new attachment id
 * becomes the response object.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.util.XmlElement;

import java.io.IOException;
import java.util.Map;

/**
 * Handler for save "ID"-oriented attach in jeeves.
 */
public class AttachSaver implements RequestHandler {

	@Override
	public boolean isReadOnly() { return false; }

	@Override
	@SuppressWarnings("unchecked")
	public Response invoke(Request request) throws Exception {
		RequestParam rp = request.param;

		IJeevesDao dao = (IJeevesDao) rp.get("$client_dao");

		String type = rp.getProperty("Attach-Doc-Type");
		if (type == null)
            throw new SinkerException(4,	Messages.get("AttachTypeNotFound"));
		
		XmlElement xml = null;
		// There is no "doc/attach" exemption here, unlike AttachCopier; the type must resolve to a
		// definition.
		if ((xml = Handler.getDocDefenition(type)) == null)
            throw new SinkerException(4, Messages.get("AttachTypeNotSupport", type));
		
		String docType = rp.getProperty("DOC_TYPE");
		if (docType == null || docType.length() == 0)
            throw new SinkerException(4, Messages.get("AttachDocTypeNotFound"));

		Long docId;
		try {
            // A missing DOC_ID also ends here, because the Long constructor rejects null with
            // NumberFormatException.
            docId = new Long(rp.getProperty("DOC_ID"));
        } catch (NumberFormatException e) {
            throw new SinkerException(4, Messages.get("DocBadID", rp.getProperty("DOC_ID")));
        }
		
		String name = rp.getProperty("NAME");
		// A null NAME is allowed and passed on to saveAttach; only an empty string is rejected,
		// whereas AttachCopier requires a name.
		if (name != null && name.length() == 0)
            throw new SinkerException(4, Messages.get("AttachNameNotFound"));

		try {
		    // request.data is cast to a raw Map, which is what the unchecked suppression on invoke
		    // covers.
		    byte[] serializedContent = ContentConverter.mapToBytes(type, ((Map) request.data));
            Long id = DocumentHandler.saveAttach(dao, docId.longValue(), type, name, serializedContent, false);
            return new Response(request.uid, id, "object");
		} catch (IOException e) {
			throw new SinkerException(4, e.getMessage(), e);
        }
	}
}
