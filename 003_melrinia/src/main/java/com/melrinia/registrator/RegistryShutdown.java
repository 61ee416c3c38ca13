/*
 * Default shutdown action of the wizard. It removes the clientInfo section from the application
 * registry if present, initializes the file and device storages, and stops device scanning when
 * the driver is installed. Next it selects the crypto implementation named by the crypto entry of
 * the init section. Last, it closes the wizard window and unfreezes the crypto helper.
 */
package com.melrinia.registrator;

import com.melrinia.security.CryptoHelper;
import com.melrinia.security.file.FileStorageLoader;
import com.melrinia.security.gepard.CryptoFactory;
import com.melrinia.security.token.DeviceScanner;
import com.melrinia.security.token.DeviceStorageHelper;
import com.melrinia.util.ConfigEntry;
import com.melrinia.util.ConfigSection;
import com.melrinia.util.AppContext;

class RegistryShutdown implements ActionCallback {

    @Override
    public void execute() {
        AppContext registry = AppContext.getInstance(); 
        ConfigSection ci = registry.lookup("clientInfo"); 
        if(ci != null) registry.unregister(ci); 
        // Used without a null check, so an init section must be registered before shutdown.
        ConfigSection iniData = registry.lookup("init");
        FileStorageLoader.initFileStorages();
        DeviceStorageHelper.initDeviceHelpers();
        if (DeviceStorageHelper.isDriverInstalled())
            DeviceScanner.getInstance().stopScan();
        
        ConfigEntry ce = iniData.getEntry("crypto");
        if(ce != null) {
            String type = (String)ce.getValue("type");
            CryptoFactory.useInstance(type);
        }
        
        WizardFrame.frame.dispose();
        WizardFrame.frame = null;
        
        System.out.println("Registry.shutdown");
        
        CryptoHelper.getInstance().unfreeze();
    }

}
