package com.melrinia.ui;

import java.util.EventObject;

/**
 * Event carrying an item id, raised by a PeriodicTimer. The source is always that timer.
 */
public class ItemEvent2 extends EventObject {
	protected long itemId;

	ItemEvent2(PeriodicTimer source, long itemId) {
		super(source);
		this.itemId = itemId;
	}

	public PeriodicTimer getOwner() {
		return (PeriodicTimer)source;
	}

	public long getItemId() {
		return itemId;
	}
}
