/*
 * Routes a Swing action to DialogRegistry. On each event it finds the window that the source
 * belongs to and reads the DialogContext stored under the "Adapter" client property of that
 * window's content pane. It then hands the action name, that context and the handler to
 * dispatcher.handleAction.
 */
package com.melrinia.ui;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

class AdapterAction extends AbstractAction {
    final String actionName;
    final EventRegistration handler;

    final DialogRegistry dispatcher;

    AdapterAction(DialogRegistry dispatcher, String actionName,
                  EventRegistration handler) {
        this.dispatcher = dispatcher;
        this.actionName = actionName;
        this.handler = handler;
    }

    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();

        RootPaneContainer rootPane;

        // A source that is itself a window or other root pane container is used directly, and any
        // other component is resolved to its enclosing window.
        if (src instanceof RootPaneContainer) {
            rootPane = (RootPaneContainer) src;
        } else if (src instanceof Component) {
            Window topWindow = SwingUtilities.getWindowAncestor((Component) src);
            rootPane = (RootPaneContainer) topWindow;
        } else {
            // We do not know the source
            return;
        }

        JComponent contentPane = (JComponent)rootPane.getContentPane();

        DialogContext actionContext = (DialogContext) contentPane.getClientProperty("Adapter");

        dispatcher.handleAction(actionName, actionContext, handler);
    }
}
