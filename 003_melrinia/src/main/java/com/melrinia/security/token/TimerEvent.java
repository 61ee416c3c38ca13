/*
 * Event handed to each TimerListener when a timer fires, carrying the firing timer and its
 * interval in milliseconds.
 */
package com.melrinia.security.token;

import java.util.EventObject;

public class TimerEvent extends EventObject {
	protected long ms;

	private static final long serialVersionUID = 8050618054028621562L;

	TimerEvent(Timer source, long ms) {
		super(source);
		this.ms = ms;
	}
	public Timer getTimer() {
		return (Timer)source;
	}
	public long getMilliseconds() {
		return ms;
	}
}
