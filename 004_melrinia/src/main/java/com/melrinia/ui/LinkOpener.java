package com.melrinia.ui;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Opens a clicked link of a letter in the system browser.
 */
class LinkOpener implements HyperlinkListener {

    public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED || e.getURL() == null) {
            return;
        }
        try {
            PageOpener.openInBrowser(e.getURL().toString());
        } catch (Exception ex) {
            TickerLog.error(ex);
        }
    }
}
