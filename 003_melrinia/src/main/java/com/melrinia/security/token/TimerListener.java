package com.melrinia.security.token;

import java.util.EventListener;

/**
 * Callback that a timer calls after each sleep of its interval.
 */
public interface TimerListener extends EventListener {
	void timerFired(TimerEvent evt);
}
