/*
 * Turns the inherited content array of the sks_amount type into DocumentContent or a named
 * DefaultContent, and rebuilds the array from a DefaultContent.
 */
package com.melrinia.sinker.core;

import com.melrinia.support.ContentUtils;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentContent;

public class SksAmountInfo extends ClientRef {

	public DocumentContent toDocumentContent() {
		return ContentUtils.documentContentOf("sks_amount", content);
	}
	public DefaultContent toDefaultContentWithNames() {
		DefaultContent replicationContent = ContentUtils.documentContentOf("sks_amount", content).toDefaultContent();
		return replicationContent;
	}
	/**
	 * The previous array is discarded and replaced by one built from the argument.
	 */
	public void fromDefaultContntent(DefaultContent replicationContent) {
		content = ContentUtils.toContentArray("sks_amount", replicationContent);
	}
		
}
