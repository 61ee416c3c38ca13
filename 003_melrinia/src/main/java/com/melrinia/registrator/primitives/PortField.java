/*
 * Text field that loadValue marks required and then disables. isValid passes while the field is
 * disabled and otherwise needs non-empty text, and saveValue stores nothing.
 */
package com.melrinia.registrator.primitives;

public class PortField extends TextField {

  public void loadValue() {
    super.setRequired(true);
    super.loadValue();
    setEnabled(false);
  }

  public void saveValue() {
  }

  public boolean isValid() 
  {
    return !getComponent().isEnabled() || getComponent().isEnabled() && !"".equals(getValue2());
  }

}
