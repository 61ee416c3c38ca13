/*
 * Fetches an attachment's content by sending one GET_ATTACH_CONTENT request that combines the
 * given attachment id with the stored document id and type.
 */
package com.melrinia.util;

import java.io.InputStream;
import java.util.Properties;

import com.melrinia.sinker.SinkerException;

class AttachmentKey implements AttachmentSource {
	
	private String docId;
	private String docType;
	
	public AttachmentKey(String docId, String docType) {
		this.docId = docId;
		this.docType = docType;
	}
	
	@Override
	public InputStream openStream(String id) throws SinkerException {
		Properties p = new Properties();		
		p.setProperty("ID", id);
		p.setProperty("DOC_ID", docId);
		p.setProperty("DOC_TYPE", docType);
		
		RequestBatch batch = new RequestBatch();
		batch.addRequest("req", "GET_ATTACH_CONTENT", p, null);
		
		Object result = batch.executeAll(null).get("req");
		
		// The batch returns failures as the result object, so an Exception is rethrown as a
		// SinkerException with code 4.
		if (result instanceof Exception) {
			throw new SinkerException(4, Messages.getMessage("CanNotGetAttach"), (Exception) result);
		}
		
		return (InputStream) result;
		
	}
	
	
}
