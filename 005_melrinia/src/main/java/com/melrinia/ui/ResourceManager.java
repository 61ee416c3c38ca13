/*
 * Singleton that resolves localized strings, objects and images from two sources. First it
 * searches a list of bundle base names, reloaded for the current locale on each lookup, in the
 * order they were added. Then it searches custom bundles, keyed by name, in Hashtable enumeration
 * order. The first non-null value wins, and null means no source has the key. All state is static,
 * so every caller shares it. Images are cached by the resource name their key resolves to.
 */
package com.melrinia.ui;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

public class ResourceManager {
  static Vector bundleNames = new Vector();
  static Hashtable customBundles = new Hashtable();
  static Locale locale = Locale.getDefault();
  static Hashtable imageCache = new Hashtable();
  static ResourceManager instance = new ResourceManager();

  ResourceManager() {

  }

  public static ResourceManager getInstance() {
    return instance;
  }

  public synchronized void setLocale(Locale locale) {
  	// Equal locales are ignored. The stored clone is used by every later loadBundle call, so a
  	// change affects the next lookup.
  	if ( locale.equals(this.locale) )
  		return;
    this.locale = (Locale)locale.clone();
  }

  public void addClassBundle( Class clazz, String fileName ){
  	AccessController.doPrivileged( new PrivilegedBundleLoader(this, clazz, fileName) );
  }

  public void addBundle(String baseName) {
    // A base name is recorded only if it can be loaded for the current locale, and only once.
    if (loadBundle(baseName)!=null)
	  if (!bundleNames.contains(baseName))
	    bundleNames.addElement(baseName);
  }

  private ResourceBundle loadBundle(String baseName) {
  	ResourceBundle result = null;
  	
	try {
		result = ResourceBundle.getBundle(baseName, locale);
	}
	catch (MissingResourceException mre) {
	}
	return result;
  }

  public void addStreamBundle( String baseName, InputStream is ){
  	PropertyResourceBundle prb = null;
  	
	try {
		  prb = new PropertyResourceBundle(is);
	}
	catch (IOException ioe) {
	  ioe.printStackTrace();
	}
	// A stream that fails to parse adds nothing. Reusing a base name replaces the earlier custom
	// bundle.
	if ( prb != null ) customBundles.put(baseName, prb);
  }

  public void addPropertiesBundle( String baseName, Properties properties ){
    PropertiesBundle pb = new PropertiesBundle( this, properties );
    customBundles.put(baseName, pb);
  }

  /**
   * Registered base names survive this call; only custom bundles and cached images are dropped.
   */
  public void clearCache() {
	  customBundles.clear();
	  imageCache.clear();
  }

  public String getString(String key) {
    ResourceBundle rb;
    String result = null;

    for (Enumeration e = bundleNames.elements(); e.hasMoreElements(); ) {
	  rb = loadBundle((String)e.nextElement());
	  if (rb==null) continue;
      try {
        result = rb.getString(key);
      }
      catch (MissingResourceException mre) {
      }
      if (result != null) return result;
    }
    
    // Custom bundles are consulted only after every named bundle has failed to supply the key.
    for (Enumeration e = customBundles.elements(); e.hasMoreElements(); ) {
    	rb = (ResourceBundle)e.nextElement();
        try {
        result = rb.getString(key);
      }
      catch (MissingResourceException mre) {
      }
      if (result != null) break;
    }
    return result;
  }
  
  public LoadedImage getLoadedImage(String key) {
	  return loadImage( ResourceManager.class, key );
  }

  public LoadedImage loadImage( Class myclass, String key ) {
    String name = getString(key);
    LoadedImage icon = null;
    
    // images are cached by resource name; a missing name is cached as "empty"
    if ( name != null ) icon = (LoadedImage)imageCache.get( name );
    else icon = (LoadedImage)imageCache.get( "empty" );
      
    if (icon == null) {
      icon = new LoadedImage( myclass, name);
    }
    
    // icon is never null at this point, so every result, including an image that failed to load,
    // is cached.
    if ( icon != null )
      if ( name != null ) imageCache.put( name, icon );
      else imageCache.put( "empty", icon );

    return icon;
  }

  public Object getObject(String key) {
    ResourceBundle rb;
    Object result = null;

    for (Enumeration e = bundleNames.elements(); e.hasMoreElements(); ) {
		rb = loadBundle((String)e.nextElement());
		if (rb==null) continue;
      try {
        result = rb.getObject(key);
      }
      catch (MissingResourceException mre) {
      }
      if (result != null) return result;
    }
    
    for (Enumeration e = customBundles.elements(); e.hasMoreElements(); ) {
        rb = (ResourceBundle)e.nextElement();
        try {
        result = rb.getObject(key);
      }
      catch (MissingResourceException mre) {
    	mre.printStackTrace();
      }
      if (result != null) break;
    }
    return result;
  }

  public boolean hasKey(String key) {
	  // Checks bundle names, not resource keys. It is true only when the argument is a custom
	  // bundle name or a registered base name.
	  return customBundles.containsKey(key) ||
	  	bundleNames.contains(key);
  }
}
