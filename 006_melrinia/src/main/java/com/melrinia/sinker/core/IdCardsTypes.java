package com.melrinia.sinker.core;

import com.melrinia.support.ContentUtils;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentContent;

public class IdCardsTypes extends ClientRef {

	/**
	 * All three methods use the "idcard_types" layout; changing it in one place alone breaks the
	 * round trip through DefaultContent.
	 */
	public DocumentContent toDocumentContent() {
		return ContentUtils.documentContentOf("idcard_types", content);
	}
	public DefaultContent toDefaultContentWithNames() {
		DefaultContent replicationContent = ContentUtils.documentContentOf("idcard_types", content).toDefaultContent();
		return replicationContent;
	}
	public void fromDefaultContntent(DefaultContent replicationContent) {
		content = ContentUtils.toContentArray("idcard_types", replicationContent);
	}	
	
}
