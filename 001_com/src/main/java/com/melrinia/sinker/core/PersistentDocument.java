/*
 * Stored document whose field values sit in a positional content array, indexed by field ids from
 * the ContentMeta that ContentConverter returns for the document's type. Every by-name accessor
 * looks that meta up from getType() on each call, so the type must be set before any of them runs.
 * Besides content it keeps status, owner, spec version, sign-group count, external id, a lazily
 * created string attribute Table and a wait-commit flag.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.content.MetaSectionField;

public class PersistentDocument extends JeevesOrm {
    public int status;
    public long zOwnerId; //владелец документа

    public int version;  //версия спецификации на тип
    public String type;

    public int signs;

    public String externalId;
    public Object[] content;
    public Table attributes;

    public boolean waitCommit; // признак того, что документ ждёт коммита

    public PersistentDocument() {
    }

    // *** геттеры/сеттеры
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
     * Returns null while no attribute has been set, without creating the table.
     */
    public String getAttribule(String name) {
        return this.attributes == null ? null : attributes.get(name);
    }

    public void setAttribule(String name, String value) {
        if (attributes == null)
            attributes = new Table();
        attributes.set(name, value);
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getType() {
        return this.type;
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

    public void setOwnerId(long ownerId) {
        this.zOwnerId = ownerId;
    }

    public long getOwnerId() {
        return zOwnerId;
    }
    // *** конец геттеры/сеттеры

    public String getStringValue(String name) {
        // The meta is looked up again on every call; nothing is cached.
        ContentMeta meta = ContentConverter.getDocDef(getType());
        return meta.getStringValue(name, content);
    }

    public String getStringValue(String name, String template) {
        ContentMeta meta = ContentConverter.getDocDef(getType());
        return meta.getStringValue(name, content, template);
    }

    /**
     * Stores a string into the field's slot, sizing content to the meta's field count when it is
     * null or too short; e.g. a 5-slot array, field id 7 and a 10-field meta give a 10-slot copy
     * keeping the first 5 values.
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
        // Null and empty strings are both stored as null, so later reads cannot tell them apart.
        content[id] = (value == null || value.isEmpty()) ? null: value;
    }

    /**
     * The cast is unchecked, so a wrong expected type fails with ClassCastException where the
     * caller assigns the result.
     */
    public <TypedValue> TypedValue getTypedValue(String name) {
        ContentMeta meta = ContentConverter.getDocDef(getType());
        ContentField field = meta.getField(name);
        return (TypedValue) this.getFieldValue(field);
    }

    /**
     * A section holding a field name yields that field's string value; otherwise its literal value
     * is returned; a missing section or a null value gives null.
     */
    public String getMetaValue(String sectionName) {
        ContentMeta meta = ContentConverter.getDocDef(getType());
        MetaSectionField field = meta.getMetaSectionField(sectionName);
        if (field != null && field.getValue() != null) {
            return field.isFieldName() ? getStringValue(field.getFieldName()) : field.getValue();
        }
        return null;
    }

    private <TypedValue> TypedValue getFieldValue(ContentField field) {
        // Returns null for a null field, null content, or an id at or past content.length.
        if (field != null && content != null && field.getId() < content.length)
            return (TypedValue) content[field.getId()];
        else
            return null;
    }
} //class PersistentDocument
