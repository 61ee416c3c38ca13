/*
 * Flushes the given RotatingLogStream each time it runs. An IOException is not rethrown; it is
 * written to standard error with the log's file and stack trace.
 */
package com.melrinia.util;

import java.io.IOException;

class AutoFlushTask extends StateRunnable
{
   final RotatingLogStream logFile;

   AutoFlushTask(RotatingLogStream logFile)
   {
      super();
      this.logFile = logFile;
   }

   public void run()
   {
      try
      {
         logFile.flush();
      }
      catch (IOException e)
      {
         System.err.println("Autoflush: error writing to log file " + logFile.file);
         e.printStackTrace(System.err);
      }
   }
}
