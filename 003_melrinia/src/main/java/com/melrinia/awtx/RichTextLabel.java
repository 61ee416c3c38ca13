package com.melrinia.awtx;

import com.melrinia.swing.table.FormScrollPane;
import com.melrinia.util.XmlElement;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * A component that displays simple hyper-linked text.  Text
 * segments that are to be rendered as hyper-links are enclosed in
 * &lt;link&gt; &lt;/link&gt; pair tags, colored segments in
 * &lt;difrent_color&gt; &lt;/difrent_color&gt; pair tags.
 * The words "\n", "&lt;p&gt;" and "&lt;br/&gt;" start a new line.
 */
public class RichTextLabel extends JComponent
{
    private Vector actionListeners = new Vector();
    private String text;

    private FormScrollPane parentTarget = null;

    /**
     * Parsed tokens in order; positions count from 1, which is the key used in wordColors and in
     * the HitZone ranges.
     */
    protected Vector words;
    protected Vector links;
    protected Hashtable wordColors;
    private int lineGap = 7;
    private boolean overLink = false;
    protected HitZone hoveredLink = null;

    protected Color hoverColor = Color.blue.darker();

    /**
     * Allocates a <code>RichTextLabel</code> with the specified text.
     *
     * @param text The text of this label.
     */
    public RichTextLabel (String text)
    {
        setText (text);
        enableEvents (AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    public RichTextLabel (FormScrollPane parent, String text)
    {
        this (text);
        this.parentTarget = parent;
    }

    public void setHoverColor (Color color)
    {
        hoverColor = color;
    }

    /**
     * Returns the current text of this label.
     *
     * @return The current text of this label.
     */
    public String getText()
    {
        return text;
    }

    /**
     * Sets the text of this label to the specified argument.
     *
     * @param text The new text of this label.
     */
    public void setText (String text)
    {
        this.text = text;

        parseText();
    }

    public int getLineGap()
    {
        return lineGap;
    }

    public void setLineGap (int gap)
    {
        lineGap = gap;
    }

    //=== Text Parsing =================================================

    private void parseText()
    {
        words = new Vector();
        links = new Vector();
        wordColors = new Hashtable();
        // Splitting on spaces only, so tags must sit inside words separated by spaces, and a tag's
        // attributes containing spaces are joined back by the parse methods.
        StringTokenizer toks = new StringTokenizer (text, " ");
        int wordCount = 0;

        while (toks.hasMoreTokens()) {
            String word = toks.nextToken();

            wordCount = parseSegment (toks, word, wordCount);
        }
    }

    private int parseSegment (StringTokenizer toks, String word, int wordCount)
    {
        // Links are checked before colors, so a word holding both tags is parsed as a link first.
        int ix = word.indexOf ("<link");
        if (ix != -1) {
            wordCount = parseLink (toks, word, ix, wordCount);
        }
        else {
            ix = word.indexOf ("<difrent_color");
            if (ix != -1) {
                wordCount = parseColorSpan (toks, word, ix, wordCount);
            }
            else {
                words.addElement (word);
                wordCount++;
            }
        }
        return wordCount;
    }

    private int parseColorSpan (StringTokenizer toks, String word, int ix, int wordCount)
    {
        // prior text, if any
        if (ix > 0) {
            String pre = word.substring (0, ix);
            words.addElement (pre);
            wordCount++;
        }

        // Searching the whole word finds the first closing tag, even one placed before the opening
        // tag.
        int end = word.indexOf ("</difrent_color>");

        // span is not closed, collect words until you find "</difrent_color>"
        while (toks.hasMoreElements() && end == -1) {
            String f = toks.nextToken();
            word += " " + f;
            end = word.indexOf ("</difrent_color>");
        }

        // An unclosed span makes setText throw and leaves words only partly filled.
        if (end == -1) {
            // unterminated span
            throw new RuntimeException();
        }

        String tag = word.substring (ix, end + "</difrent_color>".length());

        // separate tag
        XmlElement colorTag = new XmlElement();
        colorTag.parse (tag);

        // take att color
        String color_s = colorTag.getAttribute ("color", "000000");
        Color c = Color.decode ("#" + color_s);

        // take text
        String colored_words = colorTag.getText();

        StringTokenizer ts = new StringTokenizer (colored_words, " ");

        while (ts.hasMoreElements()) {
            // The count is raised before storing, so each color is stored under the word's own
            // 1-based position.
            wordCount++;
            String coloredWord = ts.nextToken();
            wordColors.put (new Integer (wordCount), c);
            words.addElement (coloredWord);
        }

        // if a suffix follows the tag, continue with parseSegment
        if (end < (word.length() - "</difrent_color>".length())) {
            wordCount = parseSegment (toks, word.substring (end + "</difrent_color>".length()), wordCount);
        }
        return wordCount;
    }

    private int parseLink (StringTokenizer toks, String word, int ix, int wordCount)
    {
        // prior text, if any
        if (ix > 0) {
            String pre = word.substring (0, ix);
            words.addElement (pre);
            wordCount++;
        }

        int end = word.indexOf ("</link>");

        // Link is not closed, collect words until you find "</link>"
        while (toks.hasMoreElements() && end == -1) {
            String f = toks.nextToken();
            word += " " + f;
            end = word.indexOf ("</link>");
        }

        if (end == -1) {
            // unterminated link
            throw new RuntimeException();
        }

        String link = word.substring (ix, end + "</link>".length());

        // separate link
        XmlElement link_elem = new XmlElement();
        link_elem.parse (link);

        // The first link word takes the next 1-based position; with two words before it, the link
        // starts at 3.
        int linkStart = wordCount + 1;

        // take att ID
        String id = link_elem.getAttribute ("id", "").trim();

        // take text
        String words_text = link_elem.getText();

        StringTokenizer ts = new StringTokenizer (words_text, " ");

        while (ts.hasMoreElements()) {
            String linkWord = ts.nextToken();
            words.addElement (linkWord);
            wordCount++;
        }
        // The zone holds the first and last word positions of the link; paint reads them back
        // through getColumn and getRow.
        HitZone zone = new HitZone (this, id, linkStart, wordCount);
        links.addElement (zone);

        // if a suffix follows the link, continue with parseSegment
        if (end < (word.length() - "</link>".length())) {
            wordCount = parseSegment (toks, word.substring (end + "</link>".length()), wordCount);
        }
        return wordCount;
    }

    //=== Painting =====================================================

    public void update (Graphics g)
    {
        paint (g);
    }

    public Dimension getMinimumSize()
    {
        return getPreferredSize();
    }

    public Dimension getPreferredSize()
    {
        FontMetrics fm = getFontMetrics (getFont());
        int spaceWidth = fm.stringWidth (" ");

        // Wrapping uses the current width, so before the first layout the width is 0 and every
        // word sits on its own line.
        int width = getBounds().width;

        int x = 0, line = 1;

        Enumeration e = words.elements();
        while (e.hasMoreElements()) {
            String word = (String)e.nextElement();
            if ("\n".equals (word) || "<p>".equals (word) || "<br/>".equals (word)) {
                x = 0;
                line++;
                continue;
            }

            int wordWidth = fm.stringWidth (word);

            // A word at the start of a line gets no leading space; one wider than the whole width
            // still takes a line to itself.
            int next_coord = x + ((x == 0) ? 0 : spaceWidth) + wordWidth;
            if (next_coord > width) {
                x = wordWidth;
                line++;
            }
            else {
                x = next_coord;
            }
        }

        int height = line * fm.getHeight();

        // Width is 0 so the container chooses it; the extra 2 pixels leave room for the link
        // underline drawn below the baseline.
        return new Dimension (0, height + 2);
    }

    public void paint (Graphics g)
    {
        Font f = getFont();
        g.setFont (f);

        FontMetrics fm = getFontMetrics (f);
        // This holds the ascent, not the descent; the link hit rectangle spans from the top of the
        // glyphs to one pixel below the baseline.
        int descent = fm.getAscent();
        int lineHeight = fm.getHeight();
        int spaceWidth = fm.stringWidth (" ");

        Rectangle bounds = getBounds();
        Color gray = g.getColor();

        // This overrides any color set through setHoverColor on every paint.
        hoverColor = Color.blue.darker();

        int x = 0, y = lineHeight, wordCount = 0;
        HitZone link = null;
        boolean inLink = false;
        Enumeration e = links.elements();
        // Zones are cleared and refilled with rectangles while painting, so hovering works only
        // after a paint, and a disabled label keeps no hit areas.
        if (isEnabled() && e.hasMoreElements()) {
            link = (HitZone)e.nextElement();
            link.clear();
        }

        Enumeration w = words.elements();
        while (w.hasMoreElements()) {
            String word = (String)w.nextElement();
            // Line-break tokens are counted too, so positions stay in step with those made during
            // parsing.
            wordCount++;

            if ("\n".equals (word) || "<p>".equals (word) || "<br/>".equals (word)) {
                x = 0;
                y += lineHeight;
                continue;
            }

            int wordWidth = fm.stringWidth (word);

            // Paint wraps only after the first word on a line, which matches getPreferredSize's
            // line count.
            if (x != 0) { // !firstWord
                if (x + spaceWidth + wordWidth > bounds.width) {
                    x = 0;
                    y += lineHeight;
                }
            }

            if (isEnabled()) {
                if (link != null) {
                    inLink = (wordCount >= link.getColumn())
                            && (wordCount <= link.getRow());
                }
                if (inLink && hoveredLink == link) {
                    g.setColor (hoverColor);
                }
                else {
                    g.setColor (gray);
                }

                if (inLink) {
                    int linkX, linkWidth;

                    if (x == 0) {// firstWord
                        linkX = x;
                        linkWidth = wordWidth;
                    }
                    else if (wordCount == link.getColumn()) {
                        linkX = x + spaceWidth;
                        linkWidth = wordWidth;
                    }
                    else {
                        linkX = x;
                        linkWidth = spaceWidth + wordWidth;
                    }
                    g.drawLine (linkX, y + 1, linkX + linkWidth, y + 1);
                    link.addRectangle (new Rectangle (linkX, y - descent,
                            linkWidth, descent + 1));

                    // Moves to the next zone once the last word of this one is drawn; zones must
                    // be in word order, as parsing leaves them.
                    if (e.hasMoreElements()
                            && wordCount == link.getRow()) {
                        link = (HitZone)e.nextElement();
                        link.clear();
                    }
                }
            }

            if (x != 0) { // !firstWord
                x += spaceWidth;
            }

            // check if there is an associated color
            Color c = (Color)wordColors.get (new Integer (wordCount));
            if (c != null) {
                g.setColor (c);
            }

            g.drawString (word, x, y);

            // Reset to the original color.
            g.setColor (gray);

            x += wordWidth;
        }

        // Let the parent lay out again for the new size.
        Container par = getParent();
        if (par != null) {
            par.invalidate();
            par.validate();
        }
    }

    //=== Event Handling ===============================================

    protected void processMouseMotionEvent (MouseEvent e)
    {
        if (e.isConsumed() || ! isEnabled()) {
            return;
        }

        switch (e.getID()) {
        case MouseEvent.MOUSE_MOVED:
            updateHover (e.getPoint());
            return;
        }

        super.processMouseMotionEvent (e);
    }

    protected void processMouseEvent (MouseEvent e)
    {
        if (e.isConsumed() || ! isEnabled()) {
            return;
        }

        switch (e.getID()) {
        case MouseEvent.MOUSE_CLICKED:
            if (hoveredLink != null) {
                // The event ID 1001 is ActionEvent.ACTION_PERFORMED; the command is the link's id.
                fireAction (new ActionEvent (this, 1001, hoveredLink.getName()));

                if (parentTarget != null) {
                    parentTarget.fireActionPerformed (new ActionEvent (parentTarget, 1001, hoveredLink.getName()));
                }

                // Reset the cursor and hover state after the click
                setCursor (Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR));
                overLink = false;
                hoveredLink = null;
                repaint();
            }
            break;

        case MouseEvent.MOUSE_ENTERED:
            updateHover (e.getPoint());
            break;

        case MouseEvent.MOUSE_EXITED:
            if (overLink) {
                setCursor (Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR));
                overLink = false;
            }
            if (hoveredLink != null) {
                hoveredLink = null;
                repaint();
            }
            break;

        default:
            super.processMouseEvent (e);
        }
    }

    private void updateHover (Point point)
    {
        HitZone hover = linkAt (point);
        if (hover != null) {
            if (! overLink) {
                setCursor (Cursor.getPredefinedCursor (Cursor.HAND_CURSOR));
                overLink = true;
            }
            if (hover != hoveredLink) {
                hoveredLink = hover;
                repaint();
            }
        }
        else {
            if (overLink) {
                setCursor (Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR));
                overLink = false;
            }
            if (hoveredLink != null) {
                hoveredLink = null;
                repaint();
            }
        }
    }

    private HitZone linkAt (Point point)
    {
        Enumeration e = links.elements();
        while (e.hasMoreElements()) {
            HitZone link = (HitZone)e.nextElement();
            if (link.contains2 (point)) {
                return link;
            }
        }
        return null;
    }

    /**
     * Adds an <code>ActionListener</code> that will be
     * notified of mouse clicks on one or more of the
     * hyper-linked regions of text.
     * <p>
     * Each registered listener will be notified when a single
     * mouse-click is received over any one of this label's text
     * words that have been marked as hyper-links.
     *
     * @param l An <code>ActionListener</code> to call when a mouse
     *  click is received over a hyper-link in this label.
     */
    public synchronized void addActionListener (ActionListener l)
    {
        actionListeners.addElement (l);
    }

    /**
     * Removes an event listener that had been previously
     * registered for mouse clicks over hyper-links in this label.
     *
     * @param l A previously registered
     *  <code>ActionListener</code>.
     */
    public synchronized void removeActionListener (ActionListener l)
    {
        actionListeners.removeElement (l);
    }

    /**
     * Listeners are copied under the lock and called outside it, so a listener may add or remove
     * listeners while being notified.
     */
    private void fireAction (ActionEvent e)
    {
        ActionListener[] l = null;
        synchronized (this) {
            l = new ActionListener[actionListeners.size()];
            actionListeners.copyInto (l);
        }

        for (int i = 0; i < l.length; i++) {
            l[i].actionPerformed (e);
        }
    }
}
