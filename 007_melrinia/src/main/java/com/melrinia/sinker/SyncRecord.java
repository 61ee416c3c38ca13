/*
 * Mutable holder for one record's id, label, kind, comment, date and active flag, tied to the
 * BalanceLoader passed to its constructor. Every field is set and read through plain accessors
 * with no checks.
 */
package com.melrinia.sinker;

import java.util.Date;

class SyncRecord
{

	private long recordId;

	private String label;
	private int kind;
	/**
	 * Package-visible, so classes in this package can read or write it without the accessors.
	 */
	String comment;
	private Date date;
	private boolean active;
	final BalanceLoader owner;

	SyncRecord(BalanceLoader owner)
	{
		this.owner = owner;
	}

	/**
	 * @param recordId The recordId to set.
	 */
	public void setRecordId(long recordId)
	{
		this.recordId = recordId;
	}

	/**
	 * @return Returns the recordId.
	 */
	public long getRecordId()
	{
		return recordId;
	}

	/**
	 * @param label The label to set.
	 */
	public void setLabel(String label)
	{
		this.label = label;
	}

	/**
	 * @return Returns the label.
	 */
	public String getLabel()
	{
		return label;
	}

	public void setKind(int kind)
	{
		this.kind = kind;
	}

	public int getKind()
	{
		return kind;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public String getComment()
	{
		return comment;
	}

	public void setDate(Date aDate)
	{
		date = aDate;
	}

	public Date getDate()
	{
		return date;
	}

	public void setActive(boolean aActive)
	{
		active = aActive;
	}

	public boolean isActive()
	{
		return active;
	}
}
