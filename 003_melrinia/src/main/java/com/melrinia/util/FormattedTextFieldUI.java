package com.melrinia.util;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalTextFieldUI;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;

/**
 * Text field UI that repaints on focus changes and gives date-mask fields their own view.
 */
public class FormattedTextFieldUI extends MetalTextFieldUI {

    private RepaintOnFocusListener focusListener = new RepaintOnFocusListener();

    public static ComponentUI createUI(JComponent c) {
        return new FormattedTextFieldUI();
    }

    protected void installListeners() { 
        super.installListeners();
        ( (JComponent) getComponent() ).addFocusListener(focusListener);
    }

    protected void uninstallListeners() {
        super.uninstallListeners();
        ( (JComponent) getComponent() ).removeFocusListener(focusListener);
    }

    protected void paintBackground(Graphics g) {
        JTextComponent comp = getComponent();
        // Disabled or read-only fields take the inactive background colour from the look-and-feel
        // defaults.
        String key = (comp.isEnabled() && comp.isEditable()) ? "TextField.background" : "TextField.inactiveBackground";
        Color col = UIManager.getColor(key);
        if (col == null) g.setColor(comp.getBackground());
        else g.setColor(col);
        // The brush is set from col or the component background, but col itself is passed on and
        // may be null.
        SwingPainter.paintTextFieldBackground(comp, g, col, null);
    }

    public View create( Element element ) {
        JTextComponent field = getComponent();
        // Fields other than AliasTextField always get the default view.
        if ( field instanceof AliasTextField == false ) return super.create(element);
        AliasTextField aliasField = (AliasTextField) field;
        // date masks get their own view
        if ( aliasField.getFormat() instanceof DateMaskFormatter ) return new MaskView(element);
        else return super.create(element);
    }
}
