/*
 * Adds named boolean preferences, set and queried by id, on top of property-change listening.
 */
package com.melrinia.ui;

import java.beans.PropertyChangeListener;

public interface PreferenceListener
  extends PropertyChangeListener
{
  public void setPreference(String id, boolean flag);

  public boolean hasPreference(String id);

  public String getName();
}
