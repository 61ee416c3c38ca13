/*
 * A property change listener that also keeps on/off flags by string key and reports a name.
 */
package com.melrinia.awtx;

import java.beans.PropertyChangeListener;

// compatible with PropertyChangeListener !
public interface NamedFlagListener extends PropertyChangeListener{
  public void setFlag(String key,boolean isOn);
  public boolean isFlagged(String key);
  public String getName();
}
