package com.melrinia.util;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.ContentResult;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

class ContentResultWriter extends AbstractCompressedWriter {

	public ContentResultWriter(ServiceRequest3 context, ServiceResponse response) {
		super(context, response);
		this.contentType = "list";
	}

	@Override
	protected void writePayload(OutputStream os, Object value) throws IOException {
		
		ContentResult query = (ContentResult)value;
		query.header.writeTo(os, getEncoding());
		for(Enumeration e = query.rows.elements(); e.hasMoreElements();){
			((DefaultContent)e.nextElement()).writeTo(os, getEncoding()); 
			
		}//for

	}//writePayload()

}
