package com.melrinia.util;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPasswordFieldUI;
import javax.swing.text.JTextComponent;

/**
 * Password field UI that repaints on focus changes and paints its background as the text fields
 * do (FormattedTextFieldUI).
 */
public class PasswordFieldUI extends BasicPasswordFieldUI {

    private RepaintOnFocusListener focusListener = new RepaintOnFocusListener();

    public static ComponentUI createUI(JComponent c) {
        return new PasswordFieldUI();
    }

    protected void installListeners() {
        super.installListeners();
        getComponent().addFocusListener(focusListener);
    }

    protected void uninstallListeners() {
        super.uninstallListeners();
        getComponent().removeFocusListener(focusListener);
    }

    protected void paintBackground(Graphics g) {
        JTextComponent comp = getComponent();
        String key = (comp.isEnabled() && comp.isEditable()) ? "TextField.background" : "TextField.inactiveBackground";
        Color col = UIManager.getColor(key);
        if (col == null) g.setColor(comp.getBackground());
        else g.setColor(col);
        SwingPainter.paintTextFieldBackground(comp, g, col, null);
    }
}
