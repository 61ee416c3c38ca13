/*
 * Shows the owning dialog's method combo whenever a "docsCount" property change arrives, and
 * ignores changes to any other property.
 */
package com.melrinia.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class DocsCountListener2 implements PropertyChangeListener {

    DocsCountListener2(SmsAuthDialog smsAuthDialog) {
        owner = smsAuthDialog;
    }

    public void propertyChange(PropertyChangeEvent e) {
        if (e.getPropertyName().equals("docsCount"))
            owner.methodCombo.setVisible(true);
    }

    final SmsAuthDialog owner;
}
