/*
 * Asks the owning token dialog to reload its tokens each time the dialog's component is shown, so
 * every show refreshes them.
 */
package com.melrinia.ui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ComponentShowListener extends ComponentAdapter {
    
	final TokenSelectDialog owner;

    ComponentShowListener(TokenSelectDialog owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void componentShown(ComponentEvent e) {
        owner.refreshTokens();
    }
}
