/*
 * Hierarchy listener that moves keyboard focus to the form field's focus target when its showing
 * state changes.
 */
package com.melrinia.registrator.primitives;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

class FocusOnShowListener implements HierarchyListener {

    final FormField page;

    FocusOnShowListener(FormField formField) {
        this.page = formField;
    }

    @Override
    public void hierarchyChanged(HierarchyEvent evt) {
        // The SHOWING_CHANGED flag is set both when the component becomes visible and when it is
        // hidden, so focus is requested in either case.
        if ((HierarchyEvent.SHOWING_CHANGED & evt.getChangeFlags()) ==
                HierarchyEvent.SHOWING_CHANGED) {
            page.getFocusTarget().requestFocusInWindow();
        }
    }
}
