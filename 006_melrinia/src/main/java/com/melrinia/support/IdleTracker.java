/*
 * Measures user idle time by recording, in shared static state, when the last AWT input event
 * reached the default toolkit; install resets that time and registers the listener only once.
 */
package com.melrinia.support;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;

public class IdleTracker
  implements AWTEventListener
{
  private static IdleTracker instance = null;
  private static long lastActivityTime = 0L;
  
  public IdleTracker()
  {
    super();
  }
  
  public static void install()
  {
    lastActivityTime = System.currentTimeMillis();
    if (instance == null) {
      instance = new IdleTracker();
      // focus, key, mouse motion, mouse wheel, window state and window focus events
      Toolkit.getDefaultToolkit().addAWTEventListener(instance, 917548L);
    }
  }
  
  public void eventDispatched(AWTEvent event)
  {
    lastActivityTime = System.currentTimeMillis();
  }
  
  /**
   * Before the first install this returns the whole current epoch time, since the stamp starts at
   * 0.
   */
  public static long getIdleMillis()
  {
    return System.currentTimeMillis() - lastActivityTime;
  }
}
