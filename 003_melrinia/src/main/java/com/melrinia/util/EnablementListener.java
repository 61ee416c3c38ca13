/*
 * Listens for property changes on a date picker field and updates its button state only when
 * "enabled" or "editable" changes. All other properties are ignored.
 */
package com.melrinia.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnablementListener implements PropertyChangeListener {
    final DatePickerField owner;

    EnablementListener( DatePickerField owner ) {
        this.owner = owner;
    }

    @Override
    public void propertyChange( PropertyChangeEvent evt ) {
        String prop = evt.getPropertyName();
        if ("enabled".equals( prop ) || "editable".equals( prop )) {
            owner.updateButtonState();
        }
    }
}
