package com.melrinia.sinker.core;

import com.melrinia.support.ContentUtils;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentContent;

public class RcptInfo extends ClientRef {

	/**
	 * Each method reads or writes the array through the "recipients" layout; keep the name the
	 * same in all of them.
	 */
	public DocumentContent toDocumentContent() {
		return ContentUtils.documentContentOf("recipients", content);
	}
	public DefaultContent toDefaultContentWithNames() {
		DefaultContent replicationContent = ContentUtils.documentContentOf("recipients", content).toDefaultContent();
		return replicationContent;
	}
	public void fromDefaultContntent(DefaultContent replicationContent) {
		content = ContentUtils.toContentArray("recipients", replicationContent);
	}	
	
}
