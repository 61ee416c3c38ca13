/*
 * Thread that lists connected devices through DeviceStorageHelper and reads each name from last to
 * first; the host it holds is never used.
 */
package com.melrinia.registrator;

import com.melrinia.security.token.Device;
import com.melrinia.security.token.DeviceStorageHelper;

class DeviceListThread extends Thread {
   final RegistratorApplication host;

   DeviceListThread(RegistratorApplication host) {
      this.host = host;
   }

   @Override
   public void run() {
      Device[] devices = DeviceStorageHelper.listConnectedDevices();

      // queries each connected device's name; the results are not used
      for(int i = devices.length - 1; i >= 0; --i) {
         devices[i].getName();
      }

   }
}
