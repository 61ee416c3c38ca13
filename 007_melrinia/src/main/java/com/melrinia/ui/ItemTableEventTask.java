/*
 * Runnable that delivers one ItemEvent to every item listener registered on a BufferedTable,
 * working from a snapshot of the listeners.
 */
package com.melrinia.ui;

import com.melrinia.applet.BufferedTable;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class ItemTableEventTask implements Runnable {
   final ItemEvent event;
   final BufferedTable table;

   public ItemTableEventTask(BufferedTable table, ItemEvent event) {
      this.table = table;
      this.event = event;
   }

   public void run() {
      Object result = null;
      ItemListener[] listeners;
      // listeners are notified from a copy taken under the lock
      synchronized(this) {
         listeners = new ItemListener[BufferedTable.getItemListenersOf(this.table).size()];
         BufferedTable.getItemListenersOf(this.table).copyInto(listeners);
      }

      // The loop walks the array copy, so listeners added or removed during delivery do not change
      // this run.
      for(int i = 0; i < listeners.length; ++i) {
         listeners[i].itemStateChanged(this.event);
      }

   }
}
