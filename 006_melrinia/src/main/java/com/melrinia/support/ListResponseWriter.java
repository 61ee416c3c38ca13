package com.melrinia.support;

import com.melrinia.document.DefaultContent;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

class ListResponseWriter extends CompressedWriter {

	public ListResponseWriter(RequestContext context, Response response) {
		super(context, response);
		this.contentType = "list";
	}

	@Override
	protected void writeBody(OutputStream os, Object value) throws IOException {
		
		com.melrinia.sinker.ClientsQuery query = (com.melrinia.sinker.ClientsQuery)value;
		query.header.writeTo(os, getEncoding());
		for(Enumeration e = query.items.elements(); e.hasMoreElements();){
			((DefaultContent)e.nextElement()).writeTo(os, getEncoding()); 
			
		}//for

	}//writeBody()

}
