/*
 * Converts the inherited content array of the staff type into DocumentContent or a named
 * DefaultContent, and back again, through ContentUtils.
 */
package com.melrinia.sinker.core;

import com.melrinia.support.ContentUtils;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentContent;

public class StaffInfo extends ClientRef {

	public DocumentContent toDocumentContent() {
		return ContentUtils.documentContentOf("staff", content);
	}
	public DefaultContent toDefaultContentWithNames() {
		DefaultContent replicationContent = ContentUtils.documentContentOf("staff", content).toDefaultContent();
		return replicationContent;
	}
	/**
	 * Builds a new array rather than updating the existing one.
	 */
	public void fromDefaultContntent(DefaultContent replicationContent) {
		content = ContentUtils.toContentArray("staff", replicationContent);
	}		
		
}
