/*
 * Draws a two-ring border whose colours follow focus and enabled state, matching its 2-pixel
 * insets on each side.
 */
package com.melrinia.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

public class FocusBorder2 extends AbstractBorder implements UIResource {
    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        Graphics2D g2 = (Graphics2D) g;
        
        // The outer ring is first drawn in the parent's background colour; without a parent it
        // uses whatever colour g already holds.
        if(c.getParent()!=null)
        	g.setColor(c.getParent().getBackground());        	
        
        g2.drawRect(0, 0, w-1, h-1);
                
        // When focused, the outer ring turns blue and the inner ring a lighter blue. Otherwise the
        // inner ring is grey, light grey when disabled.
        if(c.isFocusOwner()){
        	g2.setColor(new Color(103,176,214));
        	g2.drawRect( 0, 0, w-1, h-1 );
        	
        	g2.setColor(new Color(143,216,254));
        }
        else{
        	if(c.isEnabled())
	        	g2.setColor(new Color(183,183,183));
	        else{
	        	g2.setColor(Color.LIGHT_GRAY);
	        	
	        }
        }

        // With x=0, y=0, w=h=20 this draws a 17x17 rectangle from (1,1), covering pixels 1 to 18,
        // just inside the outer ring at 0 and 19.
        g2.drawRect( x+1, y+1, w-x-3, h-y-3 );
    }
      
    public Insets getBorderInsets(Component c) {
        return new Insets(2,2,2,2);
    }
	
    /**
     * The insets argument is filled in with the 2-pixel insets and returned.
     */
    public Insets getBorderInsets(Component c, Insets insets) {
        insets.set(2, 2, 2, 2);
        return insets;
    }
	
}
