/*
 * Moves the inherited content array of the terminals type between its raw form and the
 * DocumentContent and DefaultContent forms, using ContentUtils.
 */
package com.melrinia.sinker.core;

import com.melrinia.support.ContentUtils;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentContent;

public class TerminalsInfo extends ClientRef  {

	public DocumentContent toDocumentContent() {
		return ContentUtils.documentContentOf("terminals", content);
	}
	public DefaultContent toDefaultContentWithNames() {
		DefaultContent replicationContent = ContentUtils.documentContentOf("terminals", content).toDefaultContent();
		return replicationContent;
	}
	/**
	 * The old array is dropped and replaced by the rebuilt one.
	 */
	public void fromDefaultContntent(DefaultContent replicationContent) {
		content = ContentUtils.toContentArray("terminals", replicationContent);
	}
	
	
	
}
