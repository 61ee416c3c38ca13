/*
 * Writes a document object to a stream: the base writer's output first, then the document itself,
 * then, if its ATTS field holds a non-empty Vector, a marker content with CT set to doc/attach
 * followed by every attachment, all in the writer's format.
 */
package com.melrinia.util;

import com.melrinia.document.DefaultContent;
import com.melrinia.document.UnicodeContent;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Запись документов и их прикреплений в поток.
 */
class DocumentStreamWriter extends ObjectStreamWriter {

	public DocumentStreamWriter(ServiceRequest3 request, ServiceResponse response) {
		super(request, response);
		typeName = "document";
	}
	@Override
	protected void writeContent(OutputStream os, Object object)
		throws IOException {
		super.writeContent(os, object);
		
		((DefaultContent) object).writeTo(os,getFormat());
		Vector vec=(Vector)((DefaultContent) object).getFieldValue("ATTS");
		if(vec!= null && vec.size() > 0 ) {
			UnicodeContent uc = new UnicodeContent();
			uc.add("CT", "doc/attach");
			uc.writeTo(os,getFormat());
			for(int i=0;i<vec.size();i++) 
				((DefaultContent)vec.elementAt(i)).writeTo(os,getFormat());
		}
		
	}
}
