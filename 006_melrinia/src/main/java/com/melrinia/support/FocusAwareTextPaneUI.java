/*
 * Text pane look that attaches a focus listener to its component and paints the background in a
 * separate colour when the pane is disabled or read-only.
 */
package com.melrinia.support;

import com.melrinia.util.AppConfig;
import com.melrinia.util.SwingPainter;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.FocusListener;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTextPaneUI;
import javax.swing.text.JTextComponent;

/**
 * Text pane UI with a focus listener and a separate background for disabled
 * or read-only state
 */
public class FocusAwareTextPaneUI extends BasicTextPaneUI {
    /**
     * Each UI instance keeps its own listener object, so uninstall removes exactly the one that
     * install added.
     */
    private FocusListener focusListener = new RepaintOnFocus();

    /**
     * Swing calls this factory once for each component, so every pane gets a fresh UI and
     * listener.
     */
    public static ComponentUI createUI(JComponent c) {
        return new FocusAwareTextPaneUI();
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
        JTextComponent comp = getComponent();
        // Both conditions must hold for the normal background; a pane that is enabled but not
        // editable still gets the disabled colour from AppConfig.
        if (comp.isEnabled() && comp.isEditable()) {
            g.setColor(comp.getBackground());
        } else {
        	g.setColor(AppConfig.getCurrent().getControlDisabled());
        }
        SwingPainter.paintTextFieldBackground(comp, g, g.getColor(), new Insets(0, 0, 0, 0));
    }
}
