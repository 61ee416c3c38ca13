/*
 * Opens the stored URL in the system's default browser whenever the listened component is clicked.
 */
package com.melrinia.support;

import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import com.melrinia.util.ReportsPanel;

class LinkClickListener extends MouseAdapter {
    final String url;
    final ReportsPanel pane;

    LinkClickListener(ReportsPanel pane, String url) {
        super();
        this.pane = pane;
        this.url = url;
    }

    @Override
    public void mouseClicked(MouseEvent mouseEvent) {
        try {
            // Malformed URLs, an unsupported Desktop and browse failures are all swallowed, so a
            // failed click does nothing visible.
            Desktop.getDesktop().browse(new URI(this.url));
        } catch (Exception ignored) {
        }
    }
}
