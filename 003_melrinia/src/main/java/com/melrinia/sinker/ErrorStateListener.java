package com.melrinia.sinker;

import com.melrinia.util.PatchListener;

/**
 * Latches true once any old-entry, new-entry, copy, update or delete event arrives from subsystem 2.
 * Skip and diff events never set it, and nothing resets it.
 */
class ErrorStateListener implements PatchListener
{
   private boolean errorDetected = false;

   public ErrorStateListener()
   {}

   public boolean getErrorDetected()
   {
      return errorDetected;
   }

   // PatchListener
   @Override
   public void onOldEntry(int subsystem, String message, long attachment)
   {
      // Even a plain old-entry event from subsystem 2 counts as an error.
      if (subsystem == 2) errorDetected = true;
   }

   @Override
   public void onNewEntry(int subsystem, String message, long attachment)
   {
      if (subsystem == 2) errorDetected = true;
   }

   @Override
   public void onCopy(int subsystem, String message, long attachment)
   {
      if (subsystem == 2) errorDetected = true;
   }

   @Override
   public void onUpdate(int subsystem, String message, long attachment)
   {
      if (subsystem == 2) errorDetected = true;
   }

   @Override
   public void onSkip(int subsystem, String message, long attachment)
   {}

   @Override
   public void onDiff(int subsystem, String message, long attachment, long a2, long l, long l1)
   {}

   @Override
   public void onDelete(int subsystem, String message, long attachment)
   {
      if (subsystem == 2) errorDetected = true;
   }
}
