/*
 * Listens for scrollbar changes and asks the owning PageView to update its current page only for
 * TRACK adjustments, ignoring all other adjustment types.
 */
package com.melrinia.ui;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

class ScrollEndListener implements AdjustmentListener {

    ScrollEndListener(PageView pageView) {
        owner = pageView;
    }

    public void adjustmentValueChanged(AdjustmentEvent adjustmentevent) {
        if (AdjustmentEvent.TRACK == adjustmentevent.getAdjustmentType())
            owner.updateCurrentPage();
    }

    final PageView owner;
}
