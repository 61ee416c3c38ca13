/*
 * Returns one stored attachment, found by its numeric ID, as a map with "Response-Type" set to
 * "attach", a header and content. The header always carries the attachment's stored type. With a
 * DOCUMENT parameter, the content comes from DocumentHandler.loadAttach as a map whose nulls
 * become empty strings. Without it, "doc/attach" files are sent hex-encoded with their byte count
 * in SIZE, and other types are parsed from their bytes and converted to a map. The handler reports
 * itself read-only.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;

import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.Attachment;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.Messages;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Handler to load file with id "ID" from jeeves;
 */
public class AttachLoader implements RequestHandler {

	@Override
	public boolean isReadOnly() { return true; }

	@Override
	public Response invoke(Request request) throws Exception {
		RequestParam rp = request.param;

		String docType = rp.getProperty("DOC_TYPE");
		// isEmpty rejects both a missing and an empty DOC_TYPE.
		if (StringUtils.isEmpty(docType))
			throw new SinkerException(4,  Messages.get("AttachDocTypeNotFound"));

		String sid = rp.getProperty("ID");
		long id;
		try {
			id = Long.parseLong(sid);
		} catch (NumberFormatException e) {
			throw new SinkerException(4,  Messages.get("AttachBadID", sid));
		}
		IJeevesDao dao = (IJeevesDao) rp.get("$client_dao");

		Map<String, Object> lob;
		try {
			// When DOCUMENT is set, the attachment is loaded here for its type and loaded again
			// inside loadAttach.
			Attachment ea = (Attachment)dao.load(id);
			Content header = new Content(); 
			header.put("Attach-Doc-Type", ea.type);

			Object content;
			if (rp.getProperty("DOCUMENT") != null) {
				TypedContent tc = DocumentHandler.loadAttach(dao, id);
				content = ContentConverter.convertTypedContentToMap(tc);
				
				// Null values in the map become empty strings before the map is sent.
				OfflineUtils.setNullToEmptyString((Map)content);
			} else {
				if ("doc/attach".equals(ea.type)){
					byte[] bytes = ea.getBytes();
					// SIZE is the raw byte count taken before hex encoding.
					header.put("SIZE", Integer.toString(bytes.length));
					content = Utils.bytesToHex(bytes);
				}
				else {
					TypedContent tc = ContentConverter.toNamedTypedContentWithType(ea.type, new ByteArrayInputStream(ea.getBytes()));
					tc.setType(ea.type);
					content = ContentConverter.convertTypedContentToMap(tc);
				}
			}

			lob = new HashMap<>();
			lob.put("Response-Type", "attach");
			lob.put("header", header);
			lob.put("content", content);
		} catch(IOException e){
			throw new SinkerException(4,  e.getMessage(), e);
		} catch (CountersException ce) {
			Handler.writeLog("AttachLoader: " + Messages.get("CanNotGetAttach"), ce);
			throw new SinkerException(4,  Messages.get("CanNotGetAttach"), ce);
		}

		return new Response(request.uid, lob, "object");
	}

}
