/*
 * Reads a request header, then a run of records from the same stream. The stream is first wrapped
 * according to the header's Format parameter. Each record is a UnicodeContent followed by a
 * DefaultContent, both parsed with the header's Encoding parameter.
 */
package com.melrinia.util;

import com.melrinia.net.protocol.IBTPRequestHeader;

import com.melrinia.document.DefaultContent;
import com.melrinia.document.UnicodeContent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

class DocumentReader extends DocumentListReader{
	
	public DocumentReader(IBTPRequestHeader query, InputStream is){
		super(query,is);
	}
	
	public ServiceRequest3 readRecords()throws IOException{
		ServiceRequest3 req=readHeader();
		
		input=wrapFormat(input,req.params.getProperty("Format"));
		Vector result=new Vector();
		String encoding=req.params.getProperty("Encoding");
		UnicodeContent ucontent=new UnicodeContent(input,encoding);
		// A UnicodeContent with no keys ends the list and is not stored.
		while(ucontent.getNumKeys()!=0){
		
			Vector records=new Vector();
		
			DefaultContent content=new DefaultContent(input,encoding);
			records.addElement(ucontent);
			records.addElement(content);
			result.addElement(records);
			ucontent=new UnicodeContent(input,encoding);
		}
		// With no records, data keeps whatever readHeader put there.
		if(result.size()>0){
			req.data=result;
		}
		return req;
	}
}
