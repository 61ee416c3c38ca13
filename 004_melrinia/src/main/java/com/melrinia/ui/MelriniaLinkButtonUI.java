/*
 * Draws buttons as hyperlinks: bold, left-aligned text on an empty border, an underline while
 * enabled, a darker blue while the pointer hovers, and a hand-cursor listener. One shared instance
 * serves all buttons, so it must hold no per-button state.
 */
package com.melrinia.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonListener;

import sun.swing.SwingUtilities2;

public class MelriniaLinkButtonUI extends MelriniaButtonUI {
    private static final MelriniaLinkButtonUI sharedInstance = new MelriniaLinkButtonUI ();
    private static final Color hoverColor = Color.blue.darker().darker();

    public static ComponentUI createUI (final JComponent b) {
	return sharedInstance;
    }

    public void installDefaults (AbstractButton b) {
	super.installDefaults (b);

	b.setBorder (BorderFactory.createEmptyBorder(2,2,2,3));
	b.setHorizontalAlignment (SwingConstants.LEFT);

	// Only plain fonts are made bold, so a font that is already styled is left as it is.
	if (b.getFont().isPlain()) {
	    b.setFont (b.getFont().deriveFont (Font.BOLD));
	}
    }

    protected void paintText(Graphics g, 
            JComponent c, 
            Rectangle textRect,
            String text) {

	 // resolve control and text color from the context
	 String name = text.trim ();
	 AbstractButton b = (AbstractButton) c;
	 ButtonModel model = b.getModel();

	 g.setColor (model.isEnabled () ? 
			 (model.isRollover() ? hoverColor : AppLookAndFeel.getControlTextColor ()) : 
			 getDisabledTextColor());

	 int align = b.getHorizontalAlignment ();
	 FontMetrics fm = g.getFontMetrics ();

	 // The width is measured on the trimmed text, so x is recomputed here from the alignment.
	 int sw = fm.stringWidth (name);
	 int sh = fm.getAscent ();
	 int x = textRect.x;
	 // y is the baseline, one ascent below the top of the rectangle.
	 int y = textRect.y + sh;

	 if (align == SwingConstants.CENTER) {
	     // For a 100-pixel rectangle and 40-pixel text, centring adds 30; right alignment would
	     // add 60.
	     x += (textRect.width - sw) / 2;
	 }
	 else if (align == SwingConstants.RIGHT) {
	     x += textRect.width - sw;
	 }

	 SwingUtilities2.drawString(c, g, name, x, y);

         // underline enabled links
         if (model.isEnabled ()) {
             // The underline runs one pixel below the baseline and spans exactly the width of the
             // drawn text.
             g.drawLine (x, y + 1, x+sw, y+1);
         } 
         
         // draw focus
         if (b.hasFocus() && b.isFocusPainted() &&
                  textRect.width > 0 && textRect.height > 0 ) {
	    paintFocus (g, b, null, textRect, null);
         }

    }

    protected void paintFocus(Graphics g, AbstractButton b,
                              Rectangle viewRect, Rectangle textRect, Rectangle iconRect) {
	    
	    g.setColor (getFocusColor ());
	    // Only textRect is used, which is why paintText can pass null for the other rectangles.
	    g.drawRect(textRect.x - 1, textRect.y - 1, textRect.width+1, textRect.height+1);
    }

    protected BasicButtonListener createButtonListener(AbstractButton b) {
	return new HandCursorListener (b);
    }
}
