/*
 * Contract for objects whose active flag can be switched on or off and read back.
 */
package com.melrinia.util;

public interface ActiveState {

  public void setActive(boolean flag);

  public boolean isActive();

}
