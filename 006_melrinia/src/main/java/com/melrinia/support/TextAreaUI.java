/*
 * Text area UI delegate that repaints on focus changes. It fills disabled or read-only areas with
 * the configured disabled colour. createUI makes a new instance for each component, and the focus
 * listener is added and removed together with the base listeners.
 */
package com.melrinia.support;

import com.melrinia.util.AppConfig;
import com.melrinia.util.SwingPainter;
import java.awt.Graphics;
import java.awt.event.FocusListener;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTextAreaUI;
import javax.swing.text.JTextComponent;

@SuppressWarnings("ClassNameSameAsAncestorName")
public class TextAreaUI extends BasicTextAreaUI {
    /**
     * Each UI instance keeps one listener, so uninstallListeners removes exactly the one that
     * installListeners added.
     */
    private FocusListener focusListener = new RepaintOnFocus();

    public static ComponentUI createUI(JComponent c) {
        return new TextAreaUI();
    }

    @Override
    protected void installListeners() {
        super.installListeners();
        getComponent().addFocusListener(focusListener);
    }

    @Override
    protected void uninstallListeners() {
        super.uninstallListeners();
        getComponent().removeFocusListener(focusListener);
    }

    @Override
    protected void paintBackground(Graphics g) {
        JTextComponent c = getComponent();
        // Disabled or non-editable areas take the configured disabled control colour. The chosen
        // colour reaches SwingPainter through g.getColor().
        if (!c.isEnabled() || !c.isEditable()) {
            g.setColor(AppConfig.getCurrent().getControlDisabled());
        } else {
            g.setColor(c.getBackground());
        }
        SwingPainter.paintTextFieldBackground(c, g, g.getColor(), null);
    }
}
