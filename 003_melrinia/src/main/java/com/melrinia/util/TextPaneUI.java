package com.melrinia.util;

import java.awt.Graphics;
import java.awt.event.FocusListener;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTextPaneUI;
import javax.swing.text.JTextComponent;

/**
 * Text pane UI with a focus listener and a separate background for disabled or read-only state,
 * as FocusAwareTextAreaUI does for text areas.
 */
public class TextPaneUI extends BasicTextPaneUI {

    private FocusListener focusListener = new RepaintOnFocusListener();

    public static ComponentUI createUI(JComponent c) {
        return new TextPaneUI();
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
        if (comp.isEnabled() && comp.isEditable()) g.setColor(comp.getBackground());
        else g.setColor(AppConfig.getCurrent().getControlDisabled());
        SwingPainter.paintTextFieldBackground(comp, g, g.getColor(), null);
    }
}
