package com.melrinia.sinker.core;

import com.melrinia.support.ContentUtils;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentContent;

public class PositionInfo extends ClientRef {
	/**
	 * The "position" layout name appears in each method and has to match for conversion both ways.
	 */
	public DocumentContent toDocumentContent() {
		return ContentUtils.documentContentOf("position", content);
	}
	public DefaultContent toDefaultContentWithNames() {
		DefaultContent replicationContent = ContentUtils.documentContentOf("position", content).toDefaultContent();
		return replicationContent;
	}
	public void fromDefaultContntent(DefaultContent replicationContent) {
		content = ContentUtils.toContentArray("position", replicationContent);
	}		
}
