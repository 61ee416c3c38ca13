/*
 * On macOS with a supported Java version, uses reflection on the private AppContext internals to
 * create the main AppContext and attach a new EventQueue to it. Both checks are computed once,
 * when the object is built, and any reflection failure is printed rather than thrown.
 */
package com.melrinia.ui;

import java.awt.EventQueue;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import sun.awt.AppContext;

public class Bootstrapper {
   /**
    * The match ignores case, so any os.name containing mac counts.
    */
   private final boolean isMac = System.getProperty("os.name").toLowerCase().indexOf("mac") >= 0;
   private final boolean supported = this.isJavaVersionSupported();

   // on macOS, creates the main AppContext and gives it its own event queue
   public void fixMacEventQueue() {
      try {
         if (this.isMac && this.supported) {
            Method initMethod = AppContext.class.getDeclaredMethod("initMainAppContext");
            initMethod.setAccessible(true);
            initMethod.invoke((Object)null);
            Field contextField = AppContext.class.getDeclaredField("mainAppContext");
            contextField.setAccessible(true);
            AppContext mainContext = (AppContext)contextField.get((Object)null);
            mainContext.put(AppContext.EVENT_QUEUE_KEY, new EventQueue());
         }
      } catch (Throwable e) {
         e.printStackTrace();
      }

   }

   private boolean isJavaVersionSupported() {
      return this.isJavaVersionSupported(System.getProperty("java.version"));
   }

   // true for 1.7 update 55 and later, and for any later minor version
   public boolean isJavaVersionSupported(String version) {
      // For 1.7.0_55 the parts give minor 7 and patch 0_55, the text after the underscore gives
      // update 55, so the result is true; 1.7.0_45-ea drops -ea, gives 45 and returns false. A
      // version with fewer than three dot-separated parts throws and yields false.
      try {
         String[] parts = version.split("\\.");
         int minor = Integer.parseInt(parts[1]);
         String patch = parts[2];
         int eaIndex = patch.indexOf("-ea");
         if (eaIndex > 0) {
            patch = patch.substring(0, eaIndex);
         }

         int updateStart = patch.indexOf("_") + 1;
         int update = Integer.parseInt(updateStart < 1 ? patch : patch.substring(updateStart));
         return minor == 7 && update > 54 || minor > 7;
      } catch (Throwable e) {
         e.printStackTrace();
         return false;
      }
   }
}
