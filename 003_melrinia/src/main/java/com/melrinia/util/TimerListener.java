package com.melrinia.util;

import java.util.EventListener;

/**
 * Hears a PeriodicTimer; called on the timer's thread while it holds the timer's monitor.
 */
public interface TimerListener extends EventListener {
	void onTimerEvent(TimestampedEvent evt);
}
