/*
 * Runnable that delivers one ItemEvent to every item listener registered on the owning
 * DocumentTable, so the delivery can be posted to run later.
 */
package com.melrinia.swing.table;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemNotifier implements Runnable
{
	final ItemEvent event;
	final DocumentTable owner;

	ItemNotifier(DocumentTable owner, ItemEvent event)
	{
		this.owner = owner;
		this.event = event;
	}

	@Override
	public void run()
	{
		ItemListener[] _listeners;
		synchronized (this)
		{
			// The listener list is copied first, so listeners added or removed during dispatch do
			// not affect this run.
			_listeners = new ItemListener[owner.itemListeners.size()];

			// copy into array
			owner.itemListeners.copyInto(_listeners);
		}

		// call listeners without holding lock
		for (int i = 0; i < _listeners.length; i++)
			_listeners[i].itemStateChanged(event);
	}
}
