/*
 * Calls the owning panel's normalizeLineBreaks each time the component it is attached to loses
 * keyboard focus.
 */
package com.melrinia.util;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class FocusLostHandler extends FocusAdapter {

    FocusLostHandler(RichTextPanel richtextpanel) {
        owner = richtextpanel;
    }

    public void focusLost(FocusEvent focusevent) {
        owner.normalizeLineBreaks();
    }

    final RichTextPanel owner;
}
