/*
 * Holds a stored document of a given type in two forms: a field-id indexed Object array, content,
 * and a DefaultContent, xcont. getDefaultCont builds xcont from the array once and caches it.
 * setDefaultContent stores xcont and drops the array. The field accessors read the array through
 * the ContentMeta that ContentConverter returns for the current type, so type must be set before
 * they are used.
 */
package com.melrinia.sinker.core;

import com.melrinia.util.Messages;
import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.content.MetaSectionField;

public class PersistentDocument extends JeevesOrm {
    public int status;
    public String externalId;
    public String type;
    public int version;
    public int signs;
    public Object[] content;
    public DefaultContent xcont;
    public Table attributes;
    public boolean waitCommit;
    public long zOwnerId;

    public int getSignGroups() {
        return signs;
    }

    public void setSignGroups(int signs) {
        this.signs = signs;
    }

    public String getExternalID() {
        return externalId;
    }

    public void setExternalID(String externalId) {
        this.externalId = externalId;
    }

    /**
     * Returns null until setAttribule has created the table.
     */
    public String getAttribule(String key) {
        if (attributes == null) return null;
        return attributes.get(key);
    }

    public void setAttribule(String key, String value) {
        if (attributes == null) attributes = new Table();
        attributes.set(key, value);
    }

    public long getOwnerId() {
        return zOwnerId;
    }

    public void setOwnerId(long ownerId) {
        this.zOwnerId = ownerId;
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
     * Once xcont exists it is returned as is. setContent does not clear it, so a new array set
     * later does not show through here.
     */
    public DefaultContent getDefaultCont() {
        if (xcont == null) xcont = DocumentTypes.toDefaultContent(getContent());
        return xcont;
    }

    /**
     * Clears the array so the two forms cannot disagree. After this, getStringValue and
     * getTypedValue read from a null array until content is set again.
     */
    public void setDefaultContent(DefaultContent xcont) {
        this.xcont = xcont;
        this.content = null;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setWaitCommit(boolean waitCommit) {
        this.waitCommit = waitCommit;
    }

    public boolean isWaitCommit() {
        return waitCommit;
    }

    /**
     * Applies xcont directly, not getDefaultCont, so content set only as an array is not built
     * here. Throws SinkerException code 4 when the type is unknown.
     */
    public DocumentData getDocumentContent() throws SinkerException {
        DocumentData rc;
        rc = DocumentTypes.getDocumentData(type);
        if (rc == null)
            throw new SinkerException(4,
                    Messages.getMessage("DocumentContentNotFound"));

        rc.applyContent(xcont);

        return rc;
    }


    /**
     * Looks up the field layout of the current type and reads the named value from the array. The
     * template overload passes its template on to the meta unchanged.
     */
    public String getStringValue(String name) {
        ContentMeta meta = ContentConverter.getDocDef(getType());
        return meta.getStringValue(name, content);
    }

    public String getStringValue(String name, String template) {
        ContentMeta meta = ContentConverter.getDocDef(getType());
        return meta.getStringValue(name, content, template);
    }

    /**
     * Grows the array when it is shorter than the field id. For example, a 6-slot array with id 7
     * and 10 fields becomes a 10-slot copy before slot 7 is set. Null and empty strings are both
     * stored as null.
     */
    public void setStringValue(String name, String value) {
        ContentMeta meta = ContentConverter.getDocDef(getType());
        int id = meta.getField(name).getId();
        if (content == null) content = new Object[meta.getFieldCount()];
        if (id >= content.length) {
            Object[] n_content = new Object[meta.getFieldCount()];
            System.arraycopy(content, 0, n_content, 0, content.length);
            content = n_content;
        }
        content[id] = (value == null || value.isEmpty()) ? null: value;
    }

    /**
     * The cast is unchecked, so a value of another class only fails with ClassCastException where
     * the caller assigns it.
     */
    public <TypedValue> TypedValue getTypedValue(String name) {
        ContentMeta meta = ContentConverter.getDocDef(getType());
        ContentField field = meta.getField(name);
        return (TypedValue) this.getFieldValue(field);
    }

    /**
     * A section either names a content field, which is then read from the array, or holds a
     * literal value. A missing section or a null section value gives null in both cases.
     */
    public String getMetaValue(String sectionName) {
        ContentMeta meta = ContentConverter.getDocDef(getType());
        MetaSectionField field = meta.getMetaSectionField(sectionName);
        if (field != null && field.getValue() != null) {
            return field.isFieldName() ? getStringValue(field.getFieldName()) : field.getValue();
        }
        return null;
    }

    /**
     * Returns null for an unknown field, a missing array, or an id past the end of an array
     * shorter than the current layout.
     */
    private <TypedValue> TypedValue getFieldValue(ContentField field) {
        if (field != null && content != null && field.getId() < content.length)
            return (TypedValue) content[field.getId()];
        else
            return null;
    }
}
