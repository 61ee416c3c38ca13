/*
 * Holds a named reference entry: its content array, external id, version, permissions string,
 * history text and commit flag. The name doubles as the content type, so every conversion through
 * ContentUtils and every field lookup depends on name being set. Field access resolves a field
 * name to an array index from the type's description.
 */
package com.melrinia.sinker.core;

import com.melrinia.support.ContentUtils;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentContent;

public class Reference {
    public String name;    
    public String externalId;    
    public int version;
    public Object[] content;
    public String xpermissions;
    public String zHistory;
    public boolean waitCommit;

    public Reference() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }
    
    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public boolean isWaitCommit() {
        return waitCommit;
    }

    public void setWaitCommit(boolean waitCommit) {
        this.waitCommit = waitCommit;
    }

    public String getPermissions() {
    	return xpermissions;
    }

    public String getzHistory() {
        return zHistory;
    }

    public void setzHistory(String zHistory) {
        this.zHistory = zHistory;
    } 
    
    
    /**
     * Built from content alone, so xpermissions is not written back here.
     */
    public DefaultContent toDefaultContent() {
    	return ContentUtils.toDefaultContent(content);
    }
    
    public DocumentContent toDocumentContent() {
        return ContentUtils.documentContentOf(name, content);
    }

    
    /**
     * The array is rebuilt for the type given by name, so name must be set before this call.
     * Permissions come from the perms value of the same content.
     */
    public void fromDefaultContent(DefaultContent dcont) {
    	this.content = ContentUtils.toContentArray(name,  dcont);
    	this.xpermissions = dcont.getValue("perms");
    }
    
    
    /**
     * Throws IllegalArgumentException when dcn is null or when the description returns a null or
     * empty index. A non-numeric index makes Integer.parseInt throw NumberFormatException.
     */
    public static int  getFieldIndexByName(String dcn, String nm)
    {
        if(dcn==null) throw new IllegalArgumentException("При получении индекса справочника: название справочника не может быть null!");
        DocumentContent fi =ContentUtils.findDocumentContent(dcn);
        String index = fi.getFieldIndex(nm);
        if(index==null||index.length()==0) throw new IllegalArgumentException("При получении индекса справочника: не найдено поле с именем "+nm);
        return Integer.parseInt(index);
    }

    /**
     * Looks up the index in the schema of this entry's own type. For example, an index of "3"
     * returns content[3]; an index past the array's end throws ArrayIndexOutOfBoundsException.
     */
    public Object getFieldByName(String fName)
    {
        int index =   getFieldIndexByName(name,fName);
        return content[index];
    }
}
