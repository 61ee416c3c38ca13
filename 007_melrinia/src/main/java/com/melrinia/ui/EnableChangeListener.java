package com.melrinia.ui;

import com.melrinia.util.ComponentEventBinder;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Reports the crypto provider panel's outcome to a named method once its "enable" property turns
 * false.
 */
final class EnableChangeListener implements PropertyChangeListener {
  final CryptoProviderPanel cryptoProviderPanel;
  final String methodName;
  final ComponentEventBinder context;

  EnableChangeListener(CryptoProviderPanel cryptoProviderPanel, String methodName, ComponentEventBinder context) {
    this.cryptoProviderPanel = cryptoProviderPanel;
    this.methodName = methodName;
    this.context = context;
  }

  public void propertyChange(PropertyChangeEvent evt) {
    // Only a change to false counts; every other property or value is ignored.
    if (!("enable".equals(evt.getPropertyName()) && Boolean.FALSE.equals(evt.getNewValue()))) {
      return;
    }

    try {
      // An inactive panel reports COMPLETE and an active one reports SKIP.
      if (!cryptoProviderPanel.isActive()) {
        AppContext2.invokeMethod(methodName, new Object[]{context, "COMPLETE"});
      } else {
        AppContext2.invokeMethod(methodName, new Object[]{context, "SKIP"});
      }
    } catch (Exception e) {
      // Errors from the call are printed and swallowed so the property change event still
      // completes.
      e.printStackTrace();
    }
  }
}
