/*
 * Mutable holder for file metadata that is filled through setters: size, creation and modification
 * dates, an int type, flags, a label, a report status and an optional parent id.
 */
package com.melrinia.ui;

import java.util.Date;

public class FileInfo {

	private SmsReportType status;
	
	private long size;

	/**
	 * The setters store Date references directly, so the caller and this object share the same
	 * Date instances.
	 */
	private Date created;

	private Date modified;

	private int type;

	/**
	 * Boxed so it can be null, unlike the primitive fields, which default to zero.
	 */
	private Integer parentId;

	private String label;

	private int flags;

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	public Integer getParentId() {
		return parentId;
	}

	public void setParentId(Integer parentId) {
		this.parentId = parentId;
	}

	public SmsReportType getStatus() {
		return status;
	}

	public void setStatus(SmsReportType status) {
		this.status = status;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

}
