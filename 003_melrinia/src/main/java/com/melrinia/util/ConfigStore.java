/*
 * Declares a named configuration store that keeps string values by key alongside named Hashtable
 * entries, which can be set, listed, cleared, removed, or fetched as sub-entries by prefix.
 */
package com.melrinia.util;

import java.util.Hashtable;

/**
*  Interface for a store of configuration values and entries.
*/
public interface ConfigStore
{
  Hashtable getEntries();
  
  public void setValue(String key,
                       String value);
  public String getValue(String key);  
  public void setEntry(Hashtable entry, String name);
  public Hashtable getSubEntries(String prefix);
  public String getName();
  public void removeValue(String key); 
  void removeEntry(String name);
  void setEntries(Hashtable entries);
  Hashtable listEntries();
  void clearEntry(String name);
    
}
