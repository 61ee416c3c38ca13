/*
 * Calls SyncDialog.invokeFunction with the target's callbackUrl and a one-element argument array;
 * failures are printed, not rethrown.
 */
package com.melrinia.ui;

class MethodInvokeTask implements Runnable {
   final Object argument;
   final SyncDialog target;

   MethodInvokeTask(SyncDialog target, Object argument) {
      this.target = target;
      this.argument = argument;
   }

   public void run() {
      try {
         SyncDialog.invokeFunction(target.callbackUrl, new Object[] { argument });
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
