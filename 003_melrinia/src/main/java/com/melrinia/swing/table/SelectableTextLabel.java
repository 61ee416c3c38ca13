/*
 * Header-row label that knows its position in the row, turns a mouse click into a column selection
 * on its enclosing HeaderRowPanel, and paints its words with soft wrapping while recording where
 * each link zone lands. Its index is read from a shared static counter at construction, so labels
 * must be built in row order. Painting walks the words and the link zones in step: each zone
 * covers a run of word numbers and is cleared before its rectangles are added again.
 */
package com.melrinia.swing.table;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

/**
 * Text label used in a header row; clicking it selects its column.
 */
class SelectableTextLabel extends com.melrinia.awtx.RichTextLabel
{
    /**
     * Shared by all instances, so it holds the number of labels built since it was last reset.
     */
    protected static int nextIndex = 0;

    /**
     * nextIndex is shared by all labels and reset by each new HeaderRowPanel, so each label takes
     * its position in its row when this initializer runs.
     */
    private int index = nextIndex;

    final HeaderRowPanel owner;

    public SelectableTextLabel(HeaderRowPanel owner, FormScrollPane parent, String propertyName)
    {
        super(parent, propertyName);
        this.owner = owner;
        // The field initializer has already copied the counter, so labels built in order get
        // indexes 0, 1, 2 and so on.
        nextIndex++;
    }

    public int getIndex()
    {
        return index;
    }

    /**
     * A click selects this label's column in the header row.
     * @param evt
     */
    @Override
    protected void processMouseEvent(MouseEvent evt)
    {
        super.processMouseEvent(evt);
        // Returns early if an earlier handler consumed the event or the label is disabled, so a
        // disabled label never changes the selection.
        if (evt.isConsumed() || !isEnabled())
            return;
        switch (evt.getID())
        {
            case MouseEvent.MOUSE_CLICKED:
                SelectableTextLabel label = (SelectableTextLabel) evt.getComponent();
                Container parent = label.getParent();
                // The selection only changes when the label sits directly in a HeaderRowPanel;
                // otherwise a click does nothing beyond the superclass handling.
                if (parent instanceof HeaderRowPanel)
                {
                    HeaderRowPanel headerRow = (HeaderRowPanel) parent;
                    headerRow.setSelectedColumn(label.getIndex());
                    headerRow.repaintLabels();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Paints the words with soft wrapping; link zones are highlighted when this label's column is selected and
     * underlined otherwise.
     * @param g
     */
    @Override
    public void paint(Graphics g)
    {
        Container parent = getParent();

        Font f = getFont();
        g.setFont(f);
        FontMetrics fm = getFontMetrics(f);
        int ascent = fm.getAscent();
        int size = fm.getHeight();
        int spaceWidth = fm.stringWidth(" ");
        Rectangle r = getBounds();

        Color color = g.getColor();
        String word;

        // The first baseline sits one line height from the top, and wordNum counts every token
        // from 1, line breaks included.
        int x = 0, y = size, wordNum = 0;

        com.melrinia.awtx.HitZone nextLink = null;
        boolean atLink = false;
        Enumeration enlinks = links.elements();
        // Zones are tracked only while enabled; clearing drops the rectangles recorded by the
        // previous paint.
        if (isEnabled() && enlinks.hasMoreElements())
        {
            nextLink = (com.melrinia.awtx.HitZone) enlinks.nextElement();
            nextLink.clear();
        }

        Enumeration enwords = words.elements();
        while (enwords.hasMoreElements())
        {
            word = (String) enwords.nextElement();
            wordNum++;
            if ("\n".equals(word) || "<p>".equals(word) || "<br/>".equals(word))
            {
                x = 0;
                y += size;
            }
            else
            {
                int wordWidth = fm.stringWidth(word);
                // soft wrap
                if (x != 0 && x + spaceWidth + wordWidth > r.width)
                {
                    x = 0;
                    y += size;
                }

                if (isEnabled())
                {
                    if (nextLink != null)
                    {
                        // A zone covers word numbers from getColumn() to getRow() inclusive; a
                        // zone of 3 to 5 marks the third, fourth and fifth tokens.
                        atLink = (wordNum >= nextLink.getColumn() && wordNum <= nextLink.getRow());
                    }
                    if (atLink && hoveredLink == nextLink)
                        g.setColor(hoverColor);
                    else
                        g.setColor(color);

                    if (atLink)
                    {
                        int px, pw;
                        // Later words of a zone include their leading space so the marks join up,
                        // while a zone's first word mid-line starts after the space.
                        if (x == 0)
                        {
                            px = x;
                            pw = wordWidth;
                        }
                        else if (wordNum != nextLink.getColumn())
                        {
                            px = x;
                            pw = wordWidth + spaceWidth;
                        }
                        else
                        {
                            // this is first word of the link
                            px = x + spaceWidth;
                            pw = wordWidth;
                        }
                        // The rectangle reaches from the ascent above the baseline to one pixel
                        // below it.
                        Rectangle pr = new Rectangle(px, y - ascent, pw, ascent + 1);
                        // special color to indicate selection
                        if (parent instanceof HeaderRowPanel)
                        {
                            HeaderRowPanel headerRow = (HeaderRowPanel) parent;
                            // The selected column gets a fill slightly larger than the zone, with
                            // black text drawn over it; other columns are underlined.
                            if (headerRow.getSelectedColumn() == index)
                            {
                                g.setColor(com.melrinia.awtx.Theme.getInstance().getFocusColor());
                                // larger than zone
                                g.fillRect(pr.x - 1, pr.y - 2, pr.width + 2, pr.height + 4);
                                g.setColor(Color.black);
                            }
                            else
                            {
                                // underline the link
                                g.drawLine(px, y + 1, px + pw, y + 1);
                            }
                        }
                        // The rectangle is recorded even when the parent is not a HeaderRowPanel
                        // and nothing is drawn for the zone.
                        nextLink.addRectangle(pr);

                        // After a zone's last word, the next zone becomes current and is cleared.
                        if (enlinks.hasMoreElements() && wordNum == nextLink.getRow())
                        {
                            nextLink = (com.melrinia.awtx.HitZone) enlinks.nextElement();
                            nextLink.clear();
                        }
                    }
                }

                // the space goes before every word but the first on a line
                if (x != 0)
                    x += spaceWidth;

                // Drawn after x has moved past the leading space, matching the widths used for the
                // zone rectangles.
                g.drawString(word, x, y);
                x += wordWidth;
            }
        }
        // refresh layout
        if (parent != null)
        {
            // After painting, the parent's layout is invalidated and validated again.
            parent.invalidate();
            parent.validate();
        }
    }

}
