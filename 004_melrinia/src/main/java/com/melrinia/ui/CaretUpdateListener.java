/*
 * Forwards every caret movement of the listened-to text component to its AutoClearField owner's
 * updateBorder.
 */
package com.melrinia.ui;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

class CaretUpdateListener implements CaretListener {
    final AutoClearField owner;

    CaretUpdateListener(AutoClearField owner) {
        this.owner = owner;
    }

    public void caretUpdate(CaretEvent evt) {
        this.owner.updateBorder();
    }
}
