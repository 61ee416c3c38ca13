/*
 * Holds a named reference entry whose content array follows the DocumentTypes layout for that
 * name. fromDefaultContent fills both the array and the permissions taken from the perms key.
 * getFieldByName turns a field name into an array index through the layout's id lookup.
 */
package com.melrinia.sinker.core;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

public class Reference {
    public String name;
    public int version;
    public String externalId;
    public boolean waitCommit;
    public String xpermissions;
    public String zHistory;
    public Object[] content;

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
     * Only the array is passed on, so the name and xpermissions are not part of the result.
     */
    public DefaultContent toDefaultContent() {
        return DocumentTypes.toDefaultContent(content);
    }

    public DocumentData toDocumentContent() {
        return DocumentTypes.createDocumentData(name, content);
    }

    /**
     * name must be set first, because it selects the layout used to build the array.
     */
    public void fromDefaultContent(DefaultContent def) {
        content = DocumentTypes.toContentArray(name, def);
        xpermissions = def.getValue("perms");
    }

    /**
     * Throws IllegalArgumentException when refName is null or when no id is found for the field
     * name. The id text is parsed as an int, so a non-numeric id throws NumberFormatException
     * instead.
     */
    public static int getFieldIndexByName(String refName, String name) {
        if (refName == null)
            throw new IllegalArgumentException("При получении индекса справочника: название справочника не может быть null!");

        DocumentData dd = DocumentTypes.getDocumentData(refName);
        String id = dd.getIdByName(name);

        if (id == null || id.length() == 0)
            throw new IllegalArgumentException("При получении индекса справочника: не найдено поле с именем " + name);

        return Integer.parseInt(id);
    }

    /**
     * content must already be filled and long enough for the resolved index, or array access
     * throws.
     */
    public Object getFieldByName(String name) {
        return content[getFieldIndexByName(this.name, name)];
    }
}
