/*
 * Exchanges the inherited content array of the sks type with DocumentContent and DefaultContent
 * forms, delegating each conversion to ContentUtils.
 */
package com.melrinia.sinker.core;

import com.melrinia.support.ContentUtils;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentContent;

public class SksInfo  extends ClientRef{

	public DocumentContent toDocumentContent() {
		return ContentUtils.documentContentOf("sks", content);
	}
	public DefaultContent toDefaultContentWithNames() {
		DefaultContent replicationContent = ContentUtils.documentContentOf("sks", content).toDefaultContent();
		return replicationContent;
	}
	/**
	 * Replaces content outright, so any earlier values are lost.
	 */
	public void fromDefaultContntent(DefaultContent replicationContent) {
		content = ContentUtils.toContentArray("sks", replicationContent);
	}
	
	
}
