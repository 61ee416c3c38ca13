package com.melrinia.registrator;

import com.melrinia.security.token.DeviceStorageHelper;

/**
 * Ищет подключенные к системе носители в отдельном потоке.
 */
class DeviceScanThread extends Thread {
    /**
     * The owner is stored but not used by run.
     */
    final StartupInitializer owner;

    DeviceScanThread(StartupInitializer owner) {
        this.owner = owner;
    }

    /**
     * Only lists the connected devices; the thread keeps no result.
     */
    public void run() {
        DeviceStorageHelper.listConnectedDevices();
    }
}
