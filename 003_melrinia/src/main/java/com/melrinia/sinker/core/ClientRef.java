package com.melrinia.sinker.core;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

/**
 * Reference entry kept as a raw content array (ContentRef's externalId, version, waitCommit and
 * content); subclasses bind it to one document type name.
 */
public abstract class ClientRef extends ContentRef {
	
	public abstract DocumentData toDocumentContent();
	public abstract DefaultContent toDefaultContentWithNames();
	public abstract void fromDefaultContntent(DefaultContent src);
	
	public DefaultContent toDefaultContent() {
		return DocumentTypes.toDefaultContent(this.content);
	}
}
