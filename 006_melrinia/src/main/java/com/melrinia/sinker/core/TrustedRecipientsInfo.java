/*
 * Converts the inherited content array of the trusted_recipients type to DocumentContent or to a
 * DefaultContent with field names, and rebuilds the array from a DefaultContent.
 */
package com.melrinia.sinker.core;

import com.melrinia.support.ContentUtils;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentContent;

public class TrustedRecipientsInfo extends ClientRef {

	public DocumentContent toDocumentContent() {
		return ContentUtils.documentContentOf("trusted_recipients", content);
	}
	public DefaultContent toDefaultContentWithNames() {
		DefaultContent replicationContent = ContentUtils.documentContentOf("trusted_recipients", content).toDefaultContent();
		return replicationContent;
	}
	/**
	 * Assigns a new array, so earlier content is not kept.
	 */
	public void fromDefaultContntent(DefaultContent replicationContent) {
		content = ContentUtils.toContentArray("trusted_recipients", replicationContent);
	}
		
}
