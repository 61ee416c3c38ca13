package com.melrinia.sinker.sync;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;

/**
 * Класс используется для хранения пары: документ 
 * и его статус репликации
 */
class DocumentStatus
{
	/**
	 * The document
	 */
	private PersistentDocument document;

	/**
	 * The status
	 */
	private ReplicationStatus status;

	/**
	 * Gets the document
	 * 
	 * @return document
	 */
	public PersistentDocument getDocument()
	{
		// Returns the stored reference as is; null until setDocument is called.
		return document;
	}
	
	/**
	 * Sets the document
	 * @param document
	 */
	public void setDocument(PersistentDocument document)
	{
		this.document = document;
	}
	
	/**
	 * Gets the status
	 * 
	 * @return status
	 */
	public ReplicationStatus getStatus()
	{
		return status;
	}

	/**
	 * Sets the status
	 * 
	 * @param status
	 */
	public void setStatus(ReplicationStatus status)
	{
		this.status = status;
	}
}
