/*
 * Translates the inherited content array of the operation_types type into DocumentContent or
 * DefaultContent and back, using ContentUtils for each direction.
 */
package com.melrinia.sinker.core;

import com.melrinia.support.ContentUtils;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentContent;

public class OperationsInfo extends ClientRef {

	public DocumentContent toDocumentContent() {
		return ContentUtils.documentContentOf("operation_types", content);
	}
	public DefaultContent toDefaultContentWithNames() {
		// Each call builds a new DocumentContent from the current array before flattening it, so
		// nothing is cached between calls.
		DefaultContent replicationContent = ContentUtils.documentContentOf("operation_types", content).toDefaultContent();
		return replicationContent;
	}
	public void fromDefaultContntent(DefaultContent replicationContent) {
		content = ContentUtils.toContentArray("operation_types", replicationContent);
	}
	
	
		
}
