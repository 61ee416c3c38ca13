/*
 * Text area delegate that adds a focus listener so the area repaints on focus changes, and paints
 * its own background through SwingPainter, using the theme's disabled colour when the area is
 * disabled or read-only.
 */
package com.melrinia.ui;

import com.melrinia.util.SwingPainter;
import java.awt.Graphics;
import java.awt.event.FocusListener;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTextAreaUI;
import javax.swing.text.JTextComponent;

public class AppTextAreaUI extends BasicTextAreaUI
{
    private FocusListener focusHandler = new FocusRepaintListener();
	
    public static ComponentUI createUI(JComponent c) {
	return new AppTextAreaUI();
    }

   protected void installListeners() {
	super.installListeners();
        // Added after super so the basic listeners are installed first, and removed in
        // uninstallListeners so a replaced UI leaves no listener behind.
        getComponent().addFocusListener(focusHandler);
   }

   protected void uninstallListeners() {
       super.uninstallListeners();
       getComponent().removeFocusListener(focusHandler);
   }
    protected void paintBackground(Graphics g) {
            JTextComponent c = getComponent();
            // If the identity hash reported by the shared ComponentAlignment differs from this
            // component's own, the area is shrunk to zero size and no background is painted.
            if (AppLookAndFeel.getSwingManager().identityHashOfView(c) != System.identityHashCode(c)) {
                c.setSize(0,0);
                return;
            }
            if (c.isEnabled() && c.isEditable()) {
                g.setColor(c.getBackground());
            } else {
                g.setColor(AppMetalTheme.getInstance().getControlDisabled());
            }
            SwingPainter.paintTextFieldBackground(c, g, g.getColor(), null);
    }
    
   
}
