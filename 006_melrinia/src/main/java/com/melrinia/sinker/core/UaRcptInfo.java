/*
 * Translates the inherited content array of the ua_recipients type into DocumentContent or a named
 * DefaultContent and back, with ContentUtils doing each conversion.
 */
package com.melrinia.sinker.core;

import com.melrinia.support.ContentUtils;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentContent;

public class UaRcptInfo extends ClientRef {
	public DocumentContent toDocumentContent() {
		return ContentUtils.documentContentOf("ua_recipients", content);
	}
	public DefaultContent toDefaultContentWithNames() {
		DefaultContent replicationContent = ContentUtils.documentContentOf("ua_recipients", content).toDefaultContent();
		return replicationContent;
	}
	/**
	 * Overwrites content with the array built from the argument.
	 */
	public void fromDefaultContntent(DefaultContent replicationContent) {
		content = ContentUtils.toContentArray("ua_recipients", replicationContent);
	}		
	
}
