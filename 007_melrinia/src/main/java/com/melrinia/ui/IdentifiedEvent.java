/*
 * Event whose source is the PeriodicTimer that raised it, carrying a numeric id; getTimer casts
 * the source back.
 */
package com.melrinia.ui;

import java.util.EventObject;

public class IdentifiedEvent extends EventObject {

	protected long eventId;

	IdentifiedEvent(PeriodicTimer source, long eid) {
		super(source);
		eventId = eid;
	}

	public PeriodicTimer getTimer() {
		return (PeriodicTimer)source;
	}

	public long getId() {
		return eventId;
	}
}
