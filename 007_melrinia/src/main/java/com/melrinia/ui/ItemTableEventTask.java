package com.melrinia.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemTableEventTask implements Runnable {
   final ItemEvent event;
   final ItemTable table;

   ItemTableEventTask(ItemTable table, ItemEvent event) {
      this.table = table;
      this.event = event;
   }

   public void run() {
      Object result = null;
      ItemListener[] listeners;
      // listeners are notified from a copy taken under the lock
      synchronized(this) {
         listeners = new ItemListener[this.table.itemListeners.size()];
         this.table.itemListeners.copyInto(listeners);
      }

      for(int i = 0; i < listeners.length; ++i) {
         listeners[i].itemStateChanged(this.event);
      }

   }
}
