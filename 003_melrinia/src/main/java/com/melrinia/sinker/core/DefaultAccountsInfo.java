/*
 * Default-account entry with a numeric code and a context string, convertible to named content, to
 * positional document data, and back from content.
 */
package com.melrinia.sinker.core;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

public class DefaultAccountsInfo {
	public long code;
	public String context;
	
	public DefaultAccountsInfo() { }
	
	public DefaultAccountsInfo(DefaultContent dc) {
		fromDefaultContent(dc);
	}
	
	public DefaultContent toDefaultContent() {
		DefaultContent dc = new DefaultContent("ref/default_accounts");
		
		dc.add("CODE", Long.toString(this.code));
		dc.add("CONTEXT", this.context);
		
		return dc;
	}
	
	public DocumentData toDocumentContent() {
		return DocumentTypes.createDocumentData("default_accounts", new Object[] {Long.toString(this.code), this.context});
	}
	
	public void fromDefaultContent(DefaultContent dc) {
		this.context = dc.getValue("1");
		this.code = Long.parseLong(dc.getValue("0"));
	}
}
