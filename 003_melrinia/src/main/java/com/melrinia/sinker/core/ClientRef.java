package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.IRef;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

/**
 * Reference entry kept as a raw content array; subclasses bind it to one document type name.
 */
public abstract class ClientRef extends JeevesOrm implements IRef {
	public long externalId;
	public int version;
    /**
     * Set while a change is not yet committed.
     */
    public boolean waitCommit;
	/**
	 * Field values in the order the document type defines; toDefaultContent converts them without
	 * names.
	 */
	public Object[] content;
	
	public abstract DocumentData toDocumentContent();
	public abstract DefaultContent toDefaultContentWithNames();
	public abstract void fromDefaultContntent(DefaultContent src);
	
	public long getExternalId() {
		return externalId;
	}
	public void setExternalId(long externalId) {
		this.externalId = externalId;
	}
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public DefaultContent toDefaultContent() {
		return DocumentTypes.toDefaultContent(this.content);
	}

    public void setWaitCommit(boolean waitCommit) {
        this.waitCommit = waitCommit;
    }

    public boolean isWaitCommit() {
        return waitCommit;
    }
}
