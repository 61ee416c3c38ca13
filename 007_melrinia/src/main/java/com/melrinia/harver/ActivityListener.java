package com.melrinia.harver;

import java.awt.AWTEvent;
import java.awt.event.AWTEventListener;

final class ActivityListener implements AWTEventListener
{
	public void eventDispatched(AWTEvent e)
	{
		// Any mouse or key event counts as activity; the field is volatile for the timer thread.
		OfflineClient.lastActivityTime = System.currentTimeMillis();
	}
}
