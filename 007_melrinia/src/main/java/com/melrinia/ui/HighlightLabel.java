/*
 * Paints its text word by word with line wrapping and marks highlight ranges over chosen spans of
 * words. When the parent is a HighlightHost, the label whose creation index equals the host's
 * highlight index fills the background behind its ranges, and every other label underlines them.
 * Clicking a label sets its index on the host and asks the host to refresh. Each range that is
 * painted also receives the rectangles of its words through addBounds.
 */
package com.melrinia.ui;

import com.melrinia.util.AppConfig;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

class HighlightLabel extends StyledComponent
{
    /**
     * Counts constructed labels; the first label gets index 0, the second 1, and so on.
     */
    protected static int instanceCount = 0;
    
    private int index = 0;

    public HighlightLabel(LayoutContext context, String text)
    {
        super(context, text);
        
        this.index = instanceCount;
        instanceCount++;
    }
    
    public int getIndex()
    {
        return this.index;
    }
    
    @Override
    public void paint(Graphics g)
    {
        Container container = this.getParent();
        
        Font f = getFont();
        g.setFont(f);

        FontMetrics fm = this.getFontMetrics(f);
        // Holds the ascent despite its name, so highlight boxes run from the top of the glyphs
        // down to one pixel below the baseline.
        int descent = fm.getAscent();
        int hgt = fm.getHeight();
        int space = fm.stringWidth(" ");

        Rectangle bounds = this.getBounds();
        Color saveColor = g.getColor();

        int x = 0;
        // The first baseline sits one line height below the top.
        int y = hgt;
        
        // One-based, because it is incremented before any use; it also counts line-break tokens,
        // so it matches the start and end indexes of the ranges.
        int wordIndex = 0;
        HighlightRange hlr = null;
        boolean withinHL = false;
        Enumeration hlre = ranges.elements();

        // Ranges are taken in enumeration order, one at a time, and the next is activated only
        // when the current one ends; when the label is disabled, no range is activated or marked.
        if(isEnabled() && hlre.hasMoreElements())
        {
            hlr = (HighlightRange)hlre.nextElement();
            hlr.activate();
        }

        Enumeration en = words.elements();
        while(en.hasMoreElements())
        {
            String word = (String) en.nextElement();
            wordIndex++;

            // "\n", "<p>" and "<br/>" force a new line and are not drawn.
            if("\n".equals(word) || "<p>".equals(word) || "<br/>".equals(word))
            {
                x = 0;
                y += hgt;
                continue;
            }

            int wordLength = fm.stringWidth(word);

            // Wraps when the word plus its leading space would pass the right edge; a word at the
            // start of a line is never wrapped, even if it is wider than the label.
            if((x != 0) && (x + space + wordLength > bounds.width))
            {
                x = 0;
                y += hgt;
            }

            if(isEnabled())
            {
                if(hlr != null)
                {
                    withinHL = wordIndex >= hlr.getStartIndex() && wordIndex <= hlr.getEndIndex();
                }

                if(withinHL && selectedRange == hlr)
                {
                    g.setColor(selectedColor);
                }
                else
                {
                    g.setColor(saveColor);
                }

                if(withinHL)
                {
                    int hlx = 0;
                    int hlw = 0;

                    // Example with space 4, x 40 and a 20-pixel word: the range's first word gives
                    // hlx 44 and width 20, a later word gives hlx 40 and width 24, so the mark
                    // also covers the gap between words; at the start of a line only the word is
                    // covered.
                    if(x == 0)
                    {
                        hlx = x;
                        hlw = wordLength;
                    }
                    else
                    {
                        if(wordIndex == hlr.getStartIndex())
                        {
                            hlx = x + space;
                            hlw = wordLength;
                        }
                        else
                        {
                            hlx = x;
                            hlw = space + wordLength;
                        }
                    }
                    
                    Rectangle hlBounds = new Rectangle(hlx, y - descent, hlw, descent + 1);
           
                    if(container instanceof HighlightHost)
                    {
                    	HighlightHost hlHost = (HighlightHost)container;
                    	// Выбранная метка закрашивает фон, остальные подчеркивают текст
                    	if(hlHost.getHighlightIndex() == index)
                    	{
                    		g.setColor(AppConfig.getCurrent().getTextHighlightColor());
                    		// The fill is enlarged by one pixel left and right and two pixels
                    		// above and below, then the colour is reset to black for the text.
                    		g.fillRect(hlBounds.x - 1, hlBounds.y - 2, hlBounds.width + 2, hlBounds.height + 4);
                    		g.setColor(Color.black);
                        }
                    	else
                    	{
                    		// The underline runs one pixel below the baseline.
                    		g.drawLine(hlx, y + 1, hlx + hlw, y + 1);
                    	}
                    }
                    
                    hlr.addBounds(hlBounds);

                    /* Текущий HighlightRange закончился на этом слове, активируем следующий HighlightRange */
                    if(hlre.hasMoreElements() && wordIndex == hlr.getEndIndex())
                    {
                        hlr = (HighlightRange)hlre.nextElement();
                        hlr.activate();
                    }
                }
            }

            // x moves past the separating space only after the highlight geometry above has used
            // its old value.
            if (x != 0)
            {
                x += space;
            }
            BorderPainter.drawText(this, g, word, x, y);
            x += wordLength;
        }
        
        // Invalidates and revalidates the parent after every paint.
        if(container != null)
        {
            container.invalidate();
            container.validate();
        }
    }

    @Override
    protected void processMouseEvent(MouseEvent me)
    {
        super.processMouseEvent(me);

        if(!me.isConsumed() && isEnabled())
        {
            switch(me.getID())
            {
                case MouseEvent.MOUSE_CLICKED:
                    HighlightLabel label = (HighlightLabel)me.getComponent();
                    Container container = label.getParent();
                    
                    if(container instanceof HighlightHost)
                    {
                    	HighlightHost hlHost = (HighlightHost)container;
                    	// The host learns this label's index, and refresh lets the repaint give
                    	// this label the filled background.
                    	hlHost.setHighlightIndex(label.getIndex());
                    	hlHost.refresh();
                    }
                    
                    break;
            }
        }
    }
}
