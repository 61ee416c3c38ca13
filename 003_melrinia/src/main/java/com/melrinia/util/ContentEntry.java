package com.melrinia.util;

import com.melrinia.document.DefaultContent;

/**
 * Нужен для хранения пары <ContentOwner, DefaultContent>
 */
public class ContentEntry {
	/**
	 * DefaultContent
	 */
	private DefaultContent content;
	/**
	 * ContentOwner
	 */
	private ContentOwner key;
	/**
	 * Construct content entry
	 * @param defaultContent entry value
	 * @param entryKey entry key
	 */
	public ContentEntry(DefaultContent defaultContent, ContentOwner entryKey) {
		// References are kept as passed; null is accepted for either.
		content=defaultContent;
		key=entryKey;
	}
	/**
	 * Get entry key
	 * @return entry key
	 */
	public ContentOwner getKey(){
		return key;
	}

	/**
	 * Get entry value
	 * @return entry value
	 */
	public DefaultContent getContent(){
		return content;
	}
}
