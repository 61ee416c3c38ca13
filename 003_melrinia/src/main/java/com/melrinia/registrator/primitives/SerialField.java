/*
 * Read-only, required text field showing the certificate serial from client info "certSerial".
 * isValid fails while no serial is shown.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.registrator.RegistrationHelper;

public class SerialField extends TextField {

  public void saveValue() {

  }

  public void loadValue() {
    super.setRequired(true);
    super.loadValue();
    setEditable(false);
    // Cleared first, so a missing or empty serial leaves the field blank instead of keeping an
    // earlier value.
    setValue("");

    String serial = (String)RegistrationHelper.getClientInfo().getValue("certSerial");
 	if (serial != null && !"".equals(serial))
 		setValue(serial);
 	  
  }

  public boolean isValid() {
    return !"".equals(getValue2());
  }

}
