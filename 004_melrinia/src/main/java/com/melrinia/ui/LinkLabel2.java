package com.melrinia.ui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import sun.swing.SwingUtilities2;

/**
 * Word-wrapping label whose link regions are underlined or highlighted.
 */
class LinkLabel2 extends LinkText {
    /**
     * Counter shared by all instances and never decremented, so link indices keep growing across
     * the application.
     */
    protected static int instanceCount = 0;
    /**
     * Takes the counter value before the constructor increments it, so the first label gets 0.
     */
    private int linkIndex = instanceCount; //number of instances created before this one

    public LinkLabel2(FormScrollPane pane, String text) {
        super(pane, text);
        instanceCount++;
    }
    public int getLinkIndex() {
        return linkIndex;
    }

    public void paint(Graphics g) {
        Container parent = getParent();
        Font f = getFont();
        g.setFont(f);
        FontMetrics fm = getFontMetrics(f);
        int ascent = fm.getAscent(); //baseline distance from the top
        int rowHeight = fm.getHeight(); //full font height
        int space = fm.stringWidth(" ");
        Rectangle dims = getBounds();
        // Rows are drawn at baselines: the first at one full font height, each later one a further
        // height down.
        int row = rowHeight; //baseline of the first row
        int col = 0;
        int wordIndex = 0;
        Color savedClr = g.getColor();
        Enumeration regionEnum = regions.elements();
        ClickableRegion region = null;
        boolean inRegion = false;
        //mark for re-init
        if (isEnabled() && regionEnum.hasMoreElements()) {
            region = (ClickableRegion) regionEnum.nextElement();
            // Regions are rebuilt on each paint, so old hit rectangles are cleared first.
            region.clearRegions();
        }
        Enumeration e = words.elements();
        while (e.hasMoreElements()) {
            String w = (String) e.nextElement();
            wordIndex++;
            // Line-break tokens start a new row and are not drawn.
            if ("\n".equals(w) || "<p>".equals(w) || "<br/>".equals(w)) {
                row += rowHeight;
                col = 0;
                continue;
            }
            int wl = fm.stringWidth(w);
            // A word that is too wide for an empty row is still drawn there rather than being
            // wrapped forever.
            if (col != 0 && col + space + wl > dims.width) {
                //cannot draw word on the current row, need to jump to next one
                row += rowHeight;
                col = 0;
            }
            if (isEnabled()) {
                if (region != null) {
                    // A region covers word positions from getIndex to getLastIndex, inclusive and
                    // counted from 1.
                    inRegion = wordIndex >= region.getIndex() && wordIndex <= region.getLastIndex();
                }
                //set pen color to obviously inform user about the link
                if (inRegion && hoveredRegion == region) {
                    g.setColor(linkColor);
                } else {
                    g.setColor(savedClr);
                }
                if (inRegion) {
                    //add decorations (single underline)
                    //add last clickable region
                    int x1, linkWidth;
                    if (col == 0) {
                        //at the start of the row
                        x1 = col;
                        linkWidth = wl;
                    } else if (wordIndex != region.getIndex()) {
                        //in the middle of text
                        x1 = col;
                        linkWidth = space + wl; //include the preceding space into the link
                    } else {
                        //at the start of the region (typically preceded with a space)
                        x1 = col + space;
                        linkWidth = wl;
                    }
                    Rectangle textBox = new Rectangle(x1, row - ascent,
                            linkWidth, ascent + 1); //one pixel below to underline it
                    // The highlight or underline appears only inside a LabelRow, but hit
                    // rectangles are recorded in every case.
                    if (parent instanceof LabelRow) {
                        int selected = ((LabelRow)parent).getValue(); //what number is selected at this moment?
                        if (selected == linkIndex) {
                            //paint this
                            g.setColor(AppMetalTheme.getInstance().getTextHighlightColor());
                            g.fillRect(textBox.x-1, textBox.y-2, textBox.width+2, textBox.height+4);
                            g.setColor(Color.black);
                        } else {
                            //draw single underline
                            g.drawLine(x1, row+1, x1 + linkWidth, row+1);
                        }
                    }
                    region.addRegion(textBox);
                    //select next region
                    if (regionEnum.hasMoreElements() && wordIndex == region.getLastIndex()) {
                        region = (ClickableRegion) regionEnum.nextElement();
                        region.clearRegions();
                    }
                }
            }
            // A space goes before every word except the first in a row.
            col = col != 0 ? col + space : col;
            SwingUtilities2.drawString(this, g, w, col, row);
            col += wl;
        }
        // Revalidates the parent after each paint.
        if (parent != null) {
            parent.invalidate();
            parent.validate();
        }
    }

    protected void processMouseEvent(MouseEvent e) {
        super.processMouseEvent(e);
        if (!e.isConsumed() && isEnabled()) {
            switch(e.getID()) {
                case MouseEvent.MOUSE_CLICKED:
                    //go to parent container and process event to make it able to track row
                    LinkLabel2 lbl = (LinkLabel2) e.getComponent();
                    Container parent = lbl.getParent();
                    if (parent instanceof LabelRow) {
                        LabelRow lr = (LabelRow) parent;
                        // A click selects this label's index in its LabelRow, which repaints all
                        // labels to move the highlight.
                        lr.setValue(lbl.getLinkIndex());
                        lr.repaintLabels();
                    }
                    return;
            }
        }
    }
}
