package com.melrinia.ui;

import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.JComponent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.FieldView;
import javax.swing.text.Position;

import sun.swing.SwingUtilities2;

/**
 * Field view that paints text char by char, giving dot chars
 * their own width and all other chars the width of a digit.
 */
public class DottedFieldView extends FieldView 
{
	private static char digitChar = '0';
	private static char dotChar = '.';
	
	public DottedFieldView(Element elem) 
	{
		super(elem);
	}
	
    protected int drawUnselectedText(Graphics g, int x, int y, int p0, int p1)
	    throws BadLocationException 
	{
    	return drawDottedText(g,x,y,p0,p1);
	}
    
    protected int drawSelectedText(Graphics g, int x, int y, int p0, int p1)
	    throws BadLocationException 
	{
	    return drawDottedText(g,x,y,p0,p1);
	}
    
    /**
     * Each char is drawn separately and advances by the '.' width if it is a dot, else by the '0'
     * width, so every digit sits in a fixed slot. With a digit 7 px and a dot 3 px wide, "12.34"
     * advances 7+7+3+7+7 = 31 and x+31 is returned.
     */
    protected int drawDottedText(Graphics g, int x, int y, int p0, int p1) 
		    throws BadLocationException 
		{
    	String s = getDocument().getText(p0, p1 - p0);
	    int digitLength = g.getFontMetrics().charWidth(digitChar);	  
	    int dotLength = g.getFontMetrics().charWidth(dotChar);
	    int n = 0;
	    // Selected and unselected text share the container's foreground colour.
	    g.setColor(getContainer().getForeground());
	    for(int i=0;i<s.length();i++) {
	    	char ch = s.charAt(i);
	    	boolean isDot = ch==dotChar;
	    	SwingUtilities2.drawString((JComponent)getContainer(),g,Character.toString(ch),x+n,y);
	    	n += isDot?dotLength:digitLength;
	    }
	    n += x;
        return n;
		}

    
	public Shape modelToView(int pos, Shape a, Position.Bias b)
	    throws BadLocationException {
		// line coordinates
		Container c = getContainer();
		FontMetrics fm = c.getFontMetrics(c.getFont());
		
		Shape s = adjustAllocation(a);
		Rectangle r = s.getBounds();
		int digitLength = fm.charWidth(digitChar);
		int dotLength = fm.charWidth(dotChar);
	
		// The caret position assumes dots at offsets 2 and 5 instead of reading the text; with the
		// widths above, offset 3 lies at 7+7+3 = 17 px, and the caret is 1 px wide.
		int offs = pos - getStartOffset();
		// dots are expected at positions 2 and 5
		for(int i=0;i<offs;i++) {
			r.x += ((i==2)||(i==5))?dotLength:digitLength;
		}
		r.width = 1;
		return r;
	}

	/**
	 * Provides a mapping from the view coordinate space
	 * to the logical coordinate space of the model.  Walks the
	 * chars of the field until the given coordinate is reached.
	 *
	 * @param fx the X coordinate >= 0
	 * @param fy the Y coordinate >= 0
	 * @param a the allocated region in which the possible position
	 *   with in the model is suspected of residing
	 * @param bias the bias to use
	 * @return the position in the model closest to the given
	 *  view location >= 0
	 */
	public int viewToModel(float fx, float fy, Shape a, Position.Bias[] bias) {
		Container c = getContainer();
		FontMetrics fm = c.getFontMetrics(c.getFont());
		
		Shape s = adjustAllocation(a);
		Rectangle alloc = (s instanceof Rectangle) ? (Rectangle) s :	s.getBounds();
		int n;
			
		int digitLength = fm.charWidth(digitChar);
		int dotLength = fm.charWidth(dotChar);
		int x = (int)fx - alloc.x;
		n = 0;
		int i=0;
		while(true) {
			// The walk is capped at the width of 8 digits and 2 dots, 62 px with the widths above,
			// so a click past that cannot move beyond 10 chars; i counts the slots whose left edge
			// lies left of the click.
			int sz1 = 8*digitLength+2*dotLength;
			if(n<Math.min(sz1,x)) {
				n += ((i==2)||(i==5))?dotLength:digitLength;
				i++;
			} else {
				break;
			}
			}
		int length = getDocument().getLength();
		int start = getStartOffset();
		int offs = i;
		if (offs < 0) {
			offs = 0;
		} else if (offs > length + start) {
			offs = length - start;
		}
		return offs + start;
	}
}
