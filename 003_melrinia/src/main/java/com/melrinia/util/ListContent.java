package com.melrinia.util;

import com.melrinia.document.DefaultContent;

/**
 * A "list" answer as ContentDecoder reads it: the list's parameters (CT, Filter, ...) and the
 * ContentOwner that reads the rows on from the connection. The owner thread is started here, so
 * the rows reach its handler while the caller goes on with the parameters.
 */
public class ListContent {
	private final DefaultContent params;
	private final ContentOwner owner;

	public ListContent(DefaultContent params, ContentOwner owner) {
		this.params = params;
		this.owner = owner;
		owner.start();
	}

	public DefaultContent getParams() {
		return params;
	}

	public ContentOwner getOwner() {
		return owner;
	}
}
