/*
 * Describes a stored document: its status, type, version, sign groups, external id, commit flag
 * and optional string attributes. Its body can be held in two forms, an Object array and a
 * DefaultContent. getDefaultCont derives and caches the DefaultContent from the array.
 * setDefaultContent makes the DefaultContent the only form. getDocumentContent loads xcont into
 * the content description registered for the document's type.
 */
package com.melrinia.sinker.core;

import com.melrinia.support.ContentUtils;
import com.melrinia.support.IconFactory;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentContent;
import com.melrinia.sinker.SinkerException;

public class PersistentDocument {

    public int status;
    public String type;
    public int version;
    public Object[] content;
    public DefaultContent xcont;
    public int signs;
    public String externalId;
    public boolean waitCommit;
    public Table attributes; 
    
    public PersistentDocument() {}

    
    
    public int getSignGroups() {
    	return signs;
    }
    
    public void setSignGroups(int g) {
    	signs = g;
    }

    public String getExternalID() {
    	return externalId;
    }
    
    public void setExternalID(String id) {
    	this.externalId = id;
    }       
    
    
    
    /**
     * Returns null without creating the table when no attribute has ever been set.
     */
    public String getAttribule(String name) {
    	if (attributes == null) return null;
    	return attributes.get(name);
    }
    /**
     * The Table is created on the first write, so attributes stays null for documents that never
     * set one.
     */
    public void setAttribule(String name, String v) {
    	if (attributes == null) 
    		attributes = new Table();
    	attributes.set(name, v);
    }
    
    
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object[] getContent() {
        return content;
    }

    public void setContent(Object[] content) {
        this.content = content;
    }

    /**
     * Converts the array only on the first call and then returns the cached value. setContent does
     * not clear that cache, so a later array change is not reflected until setDefaultContent
     * replaces xcont.
     */
    public DefaultContent getDefaultCont() {
        if (xcont == null) {
            xcont = ContentUtils.toDefaultContent(getContent());
        }
        return xcont;
    }

    public void setDefaultContent(DefaultContent xcont) {
        // Nulling content leaves xcont as the only body, so getContent returns null after this
        // call.
        this.xcont = xcont;
        this.content = null;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    
    public void setWaitCommit(boolean b) {
        this.waitCommit = b;
    }

    public boolean isWaitCommit() {
        return this.waitCommit;
    }    
    
    /**
     * Reads xcont directly, not through getDefaultCont, so xcont must already be set or built.
     * Throws SinkerException with code 4 when type has no registered content description.
     */
    public DocumentContent getDocumentContent() throws SinkerException {
        DocumentContent dc = ContentUtils.findDocumentContent(this.type);
        if (dc == null) 
            throw new SinkerException(4, IconFactory.localize("DocumentContentNotFound"));
        dc.fromDefaultContent(this.xcont);
        return dc;
    }
}
