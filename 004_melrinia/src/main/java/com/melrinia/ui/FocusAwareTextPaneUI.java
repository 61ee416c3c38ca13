/*
 * Text pane UI that attaches its own focus listener for as long as it is installed and paints the
 * background itself. createUI returns a fresh instance for each component, so each listener serves
 * one editor. Install and uninstall both call the superclass first, and they add and remove the
 * same listener object so it is never left behind.
 */
package com.melrinia.ui;

import com.melrinia.util.SwingPainter;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.FocusListener;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTextPaneUI;
import javax.swing.text.JTextComponent;

public class FocusAwareTextPaneUI extends BasicTextPaneUI {

    private FocusListener focusListener = new FocusRepaintListener();

    public static ComponentUI createUI(JComponent c) {
        return new FocusAwareTextPaneUI();
    }

    protected void installListeners() {
        super.installListeners();
        getComponent().addFocusListener(focusListener);
    }
    protected void uninstallListeners() {
        super.uninstallListeners();
        getComponent().removeFocusListener(focusListener);
    }

    /**
     * Paints the background strip using the enabled or disabled background color.
     * @param g graphics context
     */
    protected void paintBackground(Graphics g) {
        JTextComponent editor = getComponent();

        //components with a mismatching token are collapsed instead of painted
        if (AppLookAndFeel.getSwingManager().identityHash(editor) !=
                System.identityHashCode(editor)) {
            editor.setSize(0, 0);
            return;
        }

        Color c;
        // An enabled, editable pane keeps its own background; a disabled or read-only pane takes
        // the theme's disabled control color.
        if (editor.isEnabled() && editor.isEditable()) {
            c = editor.getBackground();
        } else {
            c = AppMetalTheme.getInstance().getControlDisabled();
        }
        g.setColor(c);
        SwingPainter.paintTitleBar(editor, g, g.getColor(), -2);
    }
}
