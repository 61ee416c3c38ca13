package com.melrinia.sinker;

import com.melrinia.util.StatusListener;

/**
 * Latches true once any log, warning, error, failure or abort event arrives from subsystem 2.
 * Progress and transfer events never set it, and nothing resets it.
 */
class ErrorStateListener implements StatusListener
{
   private boolean errorDetected = false;

   public ErrorStateListener()
   {}

   public boolean getErrorDetected()
   {
      return errorDetected;
   }

   // StatusListener
   @Override
   public void onLog(int subsystem, String message, long attachment)
   {
      // Even a plain log from subsystem 2 counts as an error.
      if (subsystem == 2) errorDetected = true;
   }

   @Override
   public void onWarning(int subsystem, String message, long attachment)
   {
      if (subsystem == 2) errorDetected = true;
   }

   @Override
   public void onError(int subsystem, String message, long attachment)
   {
      if (subsystem == 2) errorDetected = true;
   }

   @Override
   public void onFailure(int subsystem, String message, long attachment)
   {
      if (subsystem == 2) errorDetected = true;
   }

   @Override
   public void onProgress(int subsystem, String message, long attachment)
   {}

   @Override
   public void onTransfer(int subsystem, String message, long attachment, long a2, long l, long l1)
   {}

   @Override
   public void onAbort(int subsystem, String message, long attachment)
   {
      if (subsystem == 2) errorDetected = true;
   }
}
