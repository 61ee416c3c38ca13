/*
 * Resource bundle built from a copy of a Properties object. Lookups read only the copied entries,
 * with ResourceBundle falling back to the parent. Key listing merges the bundle's own keys with
 * the parent's when a parent is set.
 */
package com.melrinia.util;

import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

class PropertiesBundleAdapter extends ResourceBundle {
  Properties entries=new Properties();
  final ResourceManager owner;
  
  public PropertiesBundleAdapter(ResourceManager owner,Properties source) {      
    this.owner=owner;
    Enumeration keys=source.keys();
    while (keys.hasMoreElements()) {
      String key=(String)keys.nextElement();
      // Keys come from the Hashtable itself, so defaults of the source Properties are not copied.
      entries.put(key,source.get(key));      
    }
  }

  @Override
  public Object handleGetObject(String key) {
    return entries.get(key);
  }

  @SuppressWarnings("unchecked")
  @Override
  public Enumeration getKeys() {
    Enumeration en=null;
    if (parent!=null) {
      Enumeration ownKeys=entries.keys();
      Enumeration parentKeys=parent.getKeys();
      en=new MergedKeysEnumeration(this,ownKeys,parentKeys);      
    }
    else en=entries.keys();
    return en;
  }
}
