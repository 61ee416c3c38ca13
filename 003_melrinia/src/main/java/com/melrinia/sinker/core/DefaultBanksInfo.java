/*
 * Default-bank entry with a numeric code and a context string, convertible to named content, to
 * positional document data, and back from content.
 */
package com.melrinia.sinker.core;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

public class DefaultBanksInfo {
	public long code;
	public String context;
	
	public DefaultBanksInfo() { }
	
	public DefaultBanksInfo(DefaultContent dc) {
		fromDefaultContent(dc);
	}
	
	public DefaultContent toDefaultContent() {
		DefaultContent dc = new DefaultContent("ref/default_banks");
		
		dc.add("CODE", Long.toString(this.code));
		dc.add("CONTEXT", this.context);
		
		return dc;
	}
	
	public DocumentData toDocumentContent() {
		return DocumentTypes.createDocumentData("default_banks", new Object[] {Long.toString(this.code), this.context});
	}
	
	public void fromDefaultContent(DefaultContent dc) {
		this.context = dc.getValue("1");
		this.code = Long.parseLong(dc.getValue("0"));
	}
}
