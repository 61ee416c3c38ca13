/*
 * Hierarchy listener that requests keyboard focus for a BaseControl's focus component whenever
 * that component's showing state changes. addFocusOnShowListener attaches it when defFocus is
 * true.
 */
package com.melrinia.registrator.controls;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

class FocusOnShowListener implements HierarchyListener {

    final BaseControl owner;

    FocusOnShowListener(BaseControl owner) {
        this.owner = owner;
    }


    @Override
    public void hierarchyChanged(HierarchyEvent e) {
        if (HierarchyEvent.SHOWING_CHANGED == (e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED)) {
            (owner.getFocusComponent()).requestFocusInWindow();
        }
    }


}
