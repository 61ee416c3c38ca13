package com.melrinia.sinker;

import com.melrinia.patch.report.Reporter;

/**
 * Latches true once any copy-existing, copy-new, replace, patch or compare event arrives from subsystem 2.
 * Delete and diff events never set it, and nothing resets it.
 */
class ErrorStateListener implements Reporter
{
   private boolean errorDetected = false;

   public ErrorStateListener()
   {}

   public boolean getErrorDetected()
   {
      return errorDetected;
   }

   // Reporter
   @Override
   public void copyExisting(int subsystem, String message, long attachment)
   {
      // Even a plain copy-existing event from subsystem 2 counts as an error.
      if (subsystem == 2) errorDetected = true;
   }

   @Override
   public void copyNew(int subsystem, String message, long attachment)
   {
      if (subsystem == 2) errorDetected = true;
   }

   @Override
   public void replace(int subsystem, String message, long attachment)
   {
      if (subsystem == 2) errorDetected = true;
   }

   @Override
   public void patch(int subsystem, String message, long attachment)
   {
      if (subsystem == 2) errorDetected = true;
   }

   @Override
   public void delete(int subsystem, String message, long attachment)
   {}

   @Override
   public void diff(int subsystem, String message, long attachment, long a2, long l, long l1)
   {}

   @Override
   public void compare(int subsystem, String message, long attachment)
   {
      if (subsystem == 2) errorDetected = true;
   }
}
