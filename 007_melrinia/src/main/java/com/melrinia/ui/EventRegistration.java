/*
 * Base for named handlers of component events: a subclass implements handleEvent, and each
 * registration carries an OR-ed event mask, event names, and enabled and locked flags that all
 * take part in equality.
 */
package com.melrinia.ui;

import com.melrinia.util.ComponentEventBinder;

import java.util.Arrays;

public abstract class EventRegistration {

   public int eventsMask = 0;
   public String[] eventNames;
   public String name;

   protected EventRegistration() {
   }

   public EventRegistration(String name, int eventsMask, String[] eventNames) {
      this.eventsMask = eventsMask;
      this.eventNames = eventNames;
      this.name = name;
   }

   /**
    * Builds the mask by OR-ing the mask ComponentEventBinder gives for each name in the second
    * argument, but stores the third argument as the event names.
    */
   public EventRegistration(String name, String[] eventNames, String[] events) {
      for (int i = 0; i < eventNames.length; i++) {
         eventsMask |= ComponentEventBinder.getEventMask(eventNames[i]);
      }
      this.eventNames = events;
      this.name = name;
   }

   public abstract void handleEvent(String event, ComponentEventBinder context);

   public String getName() {
      return name;
   }

   private boolean enabled = true;
   private boolean locked = false;

   public void setEnabled(boolean state) {
      enabled = state;
   }

   public boolean getEnabled() {
      return enabled;
   }

   public boolean getLocked() {
      return locked;
   }

   public void setLocked(boolean flag) {
      locked = flag;
   }

   public String toString() {
      // Each name is followed by an ampersand, so names {"a","b"} give "a&b&".
      StringBuffer events = new StringBuffer();
      for (int i = 0; i < eventNames.length; i++) {
         events.append(eventNames[i]).append("&");
     }
      return name + " events_mask=" + Integer.toString(eventsMask) +
                                   " s=" + events;
   }

   public boolean equals(Object obj) {
      if (obj instanceof EventRegistration) {
         EventRegistration er = (EventRegistration) obj;
         // With a null name or name array on this side, the result is false even for the same
         // instance.
         if (eventNames != null && name != null) {
            return eventsMask == er.eventsMask &&
                   Arrays.equals(eventNames, er.eventNames) &&
                   name.equals(er.name) &&
                   enabled == er.enabled &&
                   locked == er.locked;
         }
      }
      return false;
   }

   /**
    * Uses only fields that equals also compares, so equal registrations hash alike.
    */
   public int hashCode() {
      return name.hashCode() + Arrays.hashCode(eventNames) + eventsMask;
   }

}
