/*
 * Maps the content array inherited from ClientRef to and from the empl_cards document forms
 * through ContentUtils, keyed by that type name.
 */
package com.melrinia.sinker.core;

import com.melrinia.support.ContentUtils;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentContent;

public class EmplCardsInfo extends ClientRef {


	public DocumentContent toDocumentContent() {
		return ContentUtils.documentContentOf("empl_cards", content);
	}
	public DefaultContent toDefaultContentWithNames() {
		DefaultContent replicationContent = ContentUtils.documentContentOf("empl_cards", content).toDefaultContent();
		return replicationContent;
	}
	/**
	 * Overwrites content with a freshly built array instead of merging into it.
	 */
	public void fromDefaultContntent(DefaultContent replicationContent) {
		content = ContentUtils.toContentArray("empl_cards", replicationContent);
	}		
}
