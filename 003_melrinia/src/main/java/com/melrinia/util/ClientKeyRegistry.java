/*
 * Builds a map from names to private-key locations by scanning connected devices first and then
 * the key files in a directory, matching each key's keypair id against the name-to-id lists passed
 * in. An existing name is never replaced, so a device key wins over a file key with the same name.
 * selectKey later loads the chosen key into CryptoHelper, reopening its file with the stored
 * password when it is not on a device. The static helpers read the key folder from the first
 * profile in the client database and run a scripted subclient dialog.
 */
package com.melrinia.util;

import com.melrinia.ui.AppContext2;
import com.melrinia.security.ApplicationException;
import com.melrinia.security.CryptoHelper;
import com.melrinia.security.PrivateKey;
import com.melrinia.security.file.FileStorage;
import com.melrinia.security.file.FileStorageLoader;
import com.melrinia.security.token.Device;
import com.melrinia.security.token.DeviceException;
import com.melrinia.security.token.DevicePrivateKey;
import com.melrinia.security.token.DeviceStorageHelper;
import com.melrinia.security.token.LoginContext;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.SyncConfig;
import com.melrinia.sinker.core.Profile;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ClientKeyRegistry {
	private static final String SHOW_SUBCLIENT_DIALOG_KEY = "synchronize.show-subclient-synch-dialog";
	private Hashtable<String, KeyEntry> keyEntries;
  private String password;
  private static final String DEFAULT_PIN = "111111";

  public ClientKeyRegistry(String path, Hashtable<String,Vector<String>> keyIds, String password) {
    this.password = password;
    
    keyEntries = new Hashtable<String, KeyEntry>();
    // Devices are scanned before the directory check, so device keys are collected even when the
    // path is missing or not a directory.
    scanDevices(keyIds);

    File keyDir = new File(path);
    if(!keyDir.exists() || !keyDir.isDirectory())
      return;

    scanKeyFiles(keyDir, keyIds);
  }
  
  private void scanKeyFiles(File keyDir, Hashtable<String,Vector<String>> keyIds) {
  	String keyDirPath = keyDir.getPath();
    
    String[] paths = keyDir.list();
    for (int j=0; j < paths.length; j++) {
    	
    	String currentPath = paths[j];
    	File currentFile = new File(keyDirPath + File.separator + currentPath);
      if (!currentFile.isDirectory()) {
      	FileStorage fs = FileStorageLoader.getFileStorage(currentFile.getAbsolutePath(),null);
        Enumeration keyAliases = fs.getKeyNames().elements();
        while (keyAliases.hasMoreElements()) {
      		String keyAlias = (String)keyAliases.nextElement();
      		// Each file key is decrypted with the registry password and set as CryptoHelper's
      		// current key so its keypair id can be read; the last key read stays set after the
      		// scan.
      		CryptoHelper.setPrivateKey(
      				fs.getPrivateKey(keyAlias, password.toCharArray()));
      		String id = CryptoHelper.getPrivateKey().getStringKeypairId();
      		String name = findNameForKeyId(keyIds, id);
      		
      		// Only the first key found for a name is kept; later matches are ignored.
      		if(name != null && !keyEntries.containsKey(name))
      			keyEntries.put(name, new KeyEntry(id, currentFile, keyAlias));
      	}
      }
    }
  }
  
  private void scanDevices(Hashtable<String, Vector<String>> keyIds) {
  	Device[] devices = DeviceStorageHelper.listConnectedDevices();
  	for (int i=0; i < devices.length; i++) {
  		try {
				devices[i].checkAnyKeyStored();
				
				LoginContext loginContext = devices[i].getLoginContext();
				
				loginContext.openSession(password);
				DevicePrivateKey[] devicePrivateKeys = loginContext.getPrivateKeyList();
				
				for(int j=0; j < devicePrivateKeys.length; j++) {
					PrivateKey currentKey = devicePrivateKeys[j];
					// The numeric keypair id becomes a decimal string so it can match the id
					// strings held in keyIds.
					String id = (new Long(currentKey.getKeypairId())).toString();
					String name = findNameForKeyId(keyIds, id);
					
					if(name != null && !keyEntries.containsKey(name)) {							
	      			keyEntries.put(name, new KeyEntry(id, currentKey));
	      		}
					
					// Devices that hold a single key stop after their first key.
					if(!devices[i].canContainManyKeys()) 
		  			break;
				}
			} catch (DeviceException e) {
				(new ApplicationException(e)).show(null);
			}
		}
  }
  
  /**
   * Returns the first name whose id list contains the value, or null. Hashtable enumeration order
   * is not fixed, so if an id is listed under two names, which name is returned is not fixed
   * either.
   */
  private String findNameForKeyId(Hashtable<String,
  		Vector<String>> keyIds, String value) {
  	Enumeration keys = keyIds.keys();
  	
  	while(keys.hasMoreElements()) {
  		Object name = keys.nextElement();
  		if(keyIds.get(name).contains(value)){
  			return (String)name;
  		}
  	}
		
		return null;
	}

	/**
	 * Expects a name present in the map; hasKey tells whether one is usable.
	 */
	public void selectKey(String key) {
  	KeyEntry value = keyEntries.get(key);
  	
  	if (!value.isOnDevice()) {
      FileStorage fs = FileStorageLoader.getFileStorage(value.getFile().getAbsolutePath(), null);
      CryptoHelper.setPrivateKey(fs.getPrivateKey(value.getKeyAlias(), password.toCharArray()));
    } else {
    	CryptoHelper.setPrivateKey(value.getDeviceKey());
    }
  }
  
  public boolean hasKey(String key) {
  	KeyEntry value = keyEntries.get(key);
  	
  	if(value == null)
  		return false;
  	
  	if(value.isOnDevice())
  		return true;

  	// A file entry counts only while its file still exists; a device entry reports true without
  	// checking the device.
  	return value.getFile().exists();
  }

	/**
	 * Uses the first profile found. Database errors are rethrown as SinkerException with code 0.
	 */
	private static Profile loadProfile(DatabaseConnection db) throws SinkerException {
  	try {
  		SortableObjectSet objects = db.query(new ObjectQuery(Profile.class, null)); 
    	if(objects.size() <= 0)
    		return null;

    	return (Profile)objects.getObject(0);
    } catch(DocSyncException e) {
    	throw new SinkerException(0, e.getMessage());
    }
  }
	
	/**
	 * Returns null when there is no client database, no profile or no clients_key element in the
	 * profile's XML content; otherwise returns that element's KEY_FOLDER attribute.
	 */
	public static String getKeyFolder() throws SinkerException {
  	DatabaseConnection db = Handler.getClientDatabase();
		
  	if(db == null)
  		return null;
  	
  	Profile p = loadProfile(db);
  	
  	if(p == null) 
  		return null;
  	
  	XmlElement element = new XmlElement().parse(p.content);
  	
  	element = element.getChild("clients_key");

  	if(element == null)
  		return null;
  	
  	return element.getAttribute("KEY_FOLDER");
  }
	
	
	/**
	 * Passes the synchronizer to the dialog script, resolves the result if it is an ExprValue, and
	 * returns null on any exception.
	 */
	public static Object showSubclientDialog(final SyncConfig synchronizer) {
		Object modeResult = null;

		try {
			Vector<Object> params = new Vector<Object>();
			params.add(synchronizer);
			
			modeResult = AppContext2.invokeScriptVector(SHOW_SUBCLIENT_DIALOG_KEY, params);
			if(!(modeResult instanceof ExprValue))
				return modeResult;
			return ((ExprValue)modeResult).resolveValue(null,null);
		} catch(Exception e) {
			return null;
		}
	}
}
