/*
 * Reference entry that stores its field values by position in an Object array, together with an
 * external id, a version and a wait-commit flag. Values are found by field name or index through
 * ContentField metadata from the inherited getField and getContentMeta. toString walks the
 * RefInformator metadata for this ref's type to print every named field.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.thesaurus.RefInformator;

public class ContentRef extends AbstractRef{
	public long externalId;
	public int version;
	public boolean waitCommit;
	public Object[] content;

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

	public void setWaitCommit(boolean waitCommit) {
		this.waitCommit = waitCommit;
	}

	public boolean isWaitCommit() {
		return waitCommit;
	}

	public String getStringValue(String field) {
		return getContentMeta().getStringValue(field, content);
	}

	public String getStringValue(int field) {
		return getContentMeta().getStringValue(field, content);
	}

	@SuppressWarnings("unchecked")
	public <TypedValue> TypedValue getValue(String field) {
		ContentField field_meta = getField(field);
		return getFieldValue(field_meta);
	}

	@SuppressWarnings("unchecked")
	public <TypedValue> TypedValue getValue(int field) {
		ContentField field_meta = getField(field);
		return getFieldValue(field_meta);
	}

	/**
	 * Indexes content by the field's id, not by the caller's argument. It returns null for an
	 * unknown field, a null content array or an id past the array's end. The unchecked cast means
	 * a wrong TypedValue fails only where the caller uses the result.
	 */
	private <TypedValue> TypedValue getFieldValue(ContentField field_meta){
		if(field_meta != null && content != null && field_meta.getId() < content.length)
			return (TypedValue) content[field_meta.getId()];
		return null;
	}

	public String toString(){
		StringBuilder result = new StringBuilder();
		result.append("META_INFO:\n");
		result.append("    externalId:").append(externalId).append("\n");
		result.append("    version:").append(version).append("\n");
		result.append("    waitCommit:").append(waitCommit).append("\n");
		result.append("CONTENT_INFO:\n");
		ContentMeta meta = RefInformator.REF_INFORMATOR.getRefMeta(getType());
		for(ContentField field : meta.getFields()){
			result.append("    ").append(field.getName()).append("=").append(getStringValue(field.getName())).append("\n");
		}
		return result.toString();
	}
}
