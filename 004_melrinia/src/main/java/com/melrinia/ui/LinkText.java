package com.melrinia.ui;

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

import sun.swing.SwingUtilities2;

/**
 * A <code>LinkText</code> is a kind of <code>Component</code>
 * which can have both plain text and hyperlinks on it. It is customized
 * for this application's needs and not thought to be a universal control.
 * It can wrap its text on word boundaries to fit the width of the control.<br>

 * The text passed to <code>LinkText(String text)</code> may contain
 * tags like this:
 *
 * <code>The &lt;link id='1'&gt;the braves&lt;/link&gt; are playing.</code>
 *
 * Here '1' is the '<code>id</code>' of a clickable link, and it is passed
 * as the action command whenever the link is clicked. Note
 * that we comprise in the link the whole phrase &lt;the braves;&gt; we
 * can't do &lt;the &lt;link id=..&gt; braves&lt;/link&gt; are &lt;/link&gt; - it is
 * incorrect &lt;br&gt;
 * A <code>LinkText</code> also allows to specify one or more text
 * segments in different colors. It is specified in tags of this kind:<br>
 * <code>There is some text in &lt;difrent_color color="900000"&gt;red.&lt;/difrent_color&gt;</code>
 */
public class LinkText extends JComponent {
    /* a collection of listeners for receiving action events from the LinkText */
    private Vector actionListeners = new Vector();
    /**
     * When set, link clicks are also re-fired on this pane with the pane as the event source.
     */
    private FormScrollPane owner = null; // owner of the LinkText (if any)

    private String text;		// text of a link, including tags

    /**
     * Word positions are 1-based: the first word added is index 1, matching curWord in paint and
     * the keys of wordColors.
     */
    protected Vector words; 		// text' words
    protected Vector regions; 		// clickable regions
    /**
     * Keys are 1-based word positions, as Integer, mapped to the Color that word is drawn in.
     */
    protected Hashtable wordColors;	// word-color mapping

    private int priority = 7; 		// priority of regions on this LinkText
    private boolean handCursor = false;	// mouse-cursor is on a link
    protected ClickableRegion hoveredRegion = null;	// region on which the mouse-cursor
                                                                         // currently is (the corresponding
                                                                         // link should be highlighted)
    protected Color linkColor = Color.blue.darker();

    /**
     * Creates <code>LinkText</code> on a string <code>text</code>
     * which may contain special tags specifying a <code>LinkText</code>
     * content - links and segments of different color.
     */
    public LinkText(String text) {
	setText(text);
	enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    /**
     * Creates <code>LinkText</code> on a <code>text</code>
     * and sets an owner-<code>FormScrollPane</code>. When a link is
     * activated an event also is passed to an owner-<code>FormScrollPane</code>
     * as if it happened there.
     */
    public LinkText(FormScrollPane owner, String text) {
	this(text);
	this.owner = owner;
    }

    /**
     * Sets up a special color of a hyperlinks painting.
     */
    public void setLinkColor(Color linkColor) {
	this.linkColor = linkColor;
    }

    /**
     * Returns the text of <code>LinkText</code> with tags
     * specifying links and different color segments.
     */
    public String getText() {
	return text;
    }

    public void setText(String text) {
	this.text = text;
	// Rebuilds words, regions and colors from scratch. Any hover or hit rectangles from the old
	// text are dropped with the old regions.
	parseWords();
    }

    public int getPriority() {
	return priority;
    }

    /**
     * Sets up a priority of all regions (hyperlinks) of a <code>LinkText</code>.
     */
    public void setPriority(int priority) {
	this.priority = priority;
    }

    /* Creates a vector of words in LinkText */
    private void parseWords() {
	words = new Vector();
	regions = new Vector();
	wordColors = new Hashtable();
	// Splitting on single spaces collapses runs of spaces and drops leading or trailing ones. Tags
	// whose attributes contain spaces are split across tokens and joined back together by the span
	// parsers.
	StringTokenizer st = new StringTokenizer(text, " ");
	int currentIndex = 0;
	while (st.hasMoreTokens()) {
	    String segment = st.nextToken();
	    // Span parsers may take further tokens from st, so the returned index already counts every
	    // word they consumed.
	    currentIndex = parseSegment(st, segment, currentIndex);
	}
    }

    /* Parses <code>segment</code>, adding words to words[]-vector
     * and regions to regions[] vector.
     * @see #parseWords
     */
    private int parseSegment(StringTokenizer st, String segment, int currentIndex) {
	// Links are checked before colors. A token holding both tags is handled as a link, and the
	// rest is parsed again afterwards.
	int linkBeginPos = segment.indexOf("<link");
	if (linkBeginPos != -1) {
	    return parseLinkSpan(st, segment, linkBeginPos, currentIndex);
	}
	int colorSegmentBeginPos = segment.indexOf("<difrent_color");
	if (colorSegmentBeginPos != -1) {
	    return parseColorSpan(st, segment, colorSegmentBeginPos, currentIndex);
	}
	// here a segment is a single word
	words.addElement(segment);
	currentIndex++;
	return currentIndex;
    }

    /* Parses a segment, containing a beggining of color definition(<difrent_color ...)
     * Extracts words, records colors for them in wordColors[] mapping, adds words
     * to words[] vector and returns new currentIndex.
     */
    private int parseColorSpan(StringTokenizer st, String segment, int colorSegmentBeginPos, int currentIndex) {
	// Text stuck to the opening tag, as in "x<difrent_color", becomes a word of its own and is
	// left uncolored.
	if (colorSegmentBeginPos > 0) {
	    // if  <difrent_color is not the first word of this segment
	    String word = segment.substring(0, colorSegmentBeginPos);
	    words.addElement(word);
	    currentIndex++;
	}
	int colorSegmentEndPos = segment.indexOf("</difrent_color>");
	// Keeps appending tokens, rejoined with one space, until the closing tag shows up. This works
	// because attributes or content may contain spaces.
	while (st.hasMoreElements() && colorSegmentEndPos == -1) {
	    String next = st.nextToken();
	    segment += " " + next;
	    colorSegmentEndPos = segment.indexOf("</difrent_color>");
	}
	if (colorSegmentEndPos == -1) {	// no color segment end found
	    // An unclosed color tag aborts parsing. The words added so far stay in words.
	    throw new RuntimeException();
	}

	String linkSegment = segment.substring(colorSegmentBeginPos,
					       colorSegmentEndPos + "</difrent_color>".length());	
	XmlElement element = new XmlElement();
	element.parse(linkSegment);
	// The color is six hex digits with no '#'. If it is missing, the text is black. Malformed hex
	// makes Color.decode throw NumberFormatException.
	String color = element.getAttribute("color", "000000");
	Color c = Color.decode("#" + color);
	String innerText = element.getContent();	// colored text without
							// <difrent_color>-</difrent_color> tags
	StringTokenizer inTok = new StringTokenizer(innerText, " ");
	while (inTok.hasMoreElements()) {
	    // The index is increased before the put, so the key is this word's own 1-based position.
	    currentIndex++;
	    String next = inTok.nextToken();
	    wordColors.put(new Integer(currentIndex), c);
	    words.addElement(next);
	}
	// now close the <difrent_color> tag
	if (colorSegmentEndPos < (segment.length() - "</difrent_color>".length())) {
	    // </difrent_color> is not the last word in this segment
	    String lastPiece = segment.substring(colorSegmentEndPos + "</difrent_color>".length());
	    // Text after the closing tag, such as "red.</difrent_color>," leaving ",", is parsed as a
	    // new segment and may start another tag.
	    currentIndex = parseSegment(st, lastPiece, currentIndex);
	}
	return currentIndex;
    }

    /* Parses a segment, containing a beggining of link definition(<link..)
     * Extracts words, creates clickable regions on that link, adds words
     * to words[] vector and returns new currentIndex.
     */
    private int parseLinkSpan(StringTokenizer st, String segment, int linkBeginPos, int currentIndex) {
	if (linkBeginPos > 0) {
	    // if  <link is not the first word of this segment
	    String word = segment.substring(0, linkBeginPos);
	    words.addElement(word);
	    currentIndex++;
	}
	int linkEndPos = segment.indexOf("</link>");
	while (st.hasMoreElements() && linkEndPos == -1) {
	    String next = st.nextToken();
	    segment += " " + next;
	    linkEndPos = segment.indexOf("</link>");
	}
	if (linkEndPos == -1) {	// no link end found
	    throw new RuntimeException();
	}
	// text between beggining of <link               and                </link>
	String linkSegment = segment.substring(linkBeginPos, linkEndPos + "</link>".length());	
	XmlElement element = new XmlElement();
	element.parse(linkSegment);
	// The first word of the link will get the next index. For example, after 2 plain words the
	// link starts at 3, and with 2 link words it ends at 4.
	int index = currentIndex + 1;
	// The trimmed id becomes the action command on click. If the attribute is missing, the command
	// is an empty string.
	String name = element.getAttribute("id", "").trim();
	String innerText = element.getContent();	// link text without
							// <link>-</link> tags
	StringTokenizer inTok = new StringTokenizer(innerText, " ");
	while (inTok.hasMoreElements()) {
	    String next = inTok.nextToken();
	    words.addElement(next);
	    currentIndex++;
	}

	// Covers word indices index..currentIndex inclusive. An empty link content leaves the end one
	// below the start.
	ClickableRegion reg = new ClickableRegion(this, name, index, currentIndex);
	regions.addElement(reg);

	// now close the <link> tag
	if (linkEndPos < (segment.length() - "</link>".length()) ) {
	    // </link> is not the last word in this segment
	    String lastPiece = segment.substring(linkEndPos + "</link>".length());
	    currentIndex = parseSegment(st, lastPiece, currentIndex);
	}
	return currentIndex;
    }

    public void update(Graphics g) {
	// Paints straight over the old content without clearing the background first.
	paint(g);
    }

    public Dimension getMinimumSize() {
	return getPreferredSize();
    }

    /**
     * Returns a preferred size where its width is zero
     * and its height is computed depending on the current width
     * of a <code>LinkText</code>.
     */
    public Dimension getPreferredSize() {
	// Repeats the wrapping in paint, so both must stay in step or text will be clipped. For
	// example, 3 rows at a line height of 15 give 47.
	FontMetrics fontMetrics = getFontMetrics(getFont());
	int spaceWidth = fontMetrics.stringWidth(" ");
	// Uses the current width. Before the first layout this is 0, so every word lands on its own
	// row.
	int ROW_WIDTH = getBounds().width;
	int beforeRowWidth = 0;
	int rows = 1;
	for (Enumeration e = words.elements(); e.hasMoreElements();) {
	    String nextWord = (String)e.nextElement();
	    // Break markers only count as standalone space-separated words.
	    if ("\n".equals(nextWord) || "<p>".equals(nextWord) || "<br/>".equals(nextWord)) {
		beforeRowWidth = 0;
		rows++;
		continue;
	    }
	    int width = fontMetrics.stringWidth(nextWord);
	    int nextWidth = beforeRowWidth + (beforeRowWidth == 0? 0:spaceWidth) + width;
	    // A word wider than the whole row still takes a row of its own. It is never split.
	    if (nextWidth > ROW_WIDTH) {
		beforeRowWidth = width;
		rows++;
	    } else {
		beforeRowWidth = nextWidth;
	    }
	}
	int height = rows*fontMetrics.getHeight();
	// Width 0 leaves the width to the layout, which then decides the height.
	return new Dimension(0, height + 2);
    }

    /**
     * Paints a <code>LinkText</code> on graphics <code>g</code>.
     */
    public void paint(Graphics g) {
	Font curFont = getFont();		// current font of a component
	g.setFont(curFont);
	/////////////////////////////////////////////////////////////////////////
	// Constants that do not change during painting
	/////////////////////////////////////////////////////////////////////////
	FontMetrics fontMetrics = getFontMetrics(curFont);
	int ascend = fontMetrics.getAscent();
	int lineHeight = fontMetrics.getHeight();
	int spaceWidth = fontMetrics.stringWidth(" ");
	Rectangle visRect = getBounds();
	Color basicColor = g.getColor();	// text color
	linkColor = Color.blue.darker();
		/////////////////////////////////////////////////////////////////////////
	// Variables used during painting
	/////////////////////////////////////////////////////////////////////////

	int x = 1;
	// y is the baseline of the first row.
	int y = lineHeight;

	// current word number of <code>this.words[]</code>
	int curWord = 0;

	ClickableRegion currentRegion = null;

	boolean mustUnderscore = false;

	Enumeration regsEnum = regions.elements();
	if (this.isEnabled() && regsEnum.hasMoreElements()) {
	    currentRegion = (ClickableRegion)regsEnum.nextElement();
	    // Hit rectangles are rebuilt on every paint. Clicks therefore match what was last drawn,
	    // and none register before the first paint.
	    currentRegion.clearRegions();
	}

	for (Enumeration e = words.elements(); e.hasMoreElements();) {
	    String nextWord = (String)e.nextElement();
	    curWord++;
	    // Must mirror the break handling in getPreferredSize.
	    if ("\n".equals(nextWord) || "<p>".equals(nextWord) || "<br/>".equals(nextWord)) {
			x = 0;
			y += lineHeight;
			continue;
	    }
	    int nextWordWidth = fontMetrics.stringWidth(nextWord);
	    if (x != 0 ) {
		if (x+spaceWidth+nextWordWidth > visRect.width) {
		    x = 0;
		    y+= lineHeight;
		}
	    }

	    if (this.isEnabled()) {
		// if the current word is in an active link
		mustUnderscore = false;
		if (currentRegion != null) {
		    mustUnderscore =
			curWord >= currentRegion.getIndex() &&
			curWord <= currentRegion.getLastIndex();
		}

		// if underscore has to be painted
		if (mustUnderscore && hoveredRegion == currentRegion) {
		    g.setColor(linkColor);
		} else {
		    g.setColor(basicColor);
		}
		if (mustUnderscore) {
		    int lineX;
		    int lineWidth;
		    // At the start of a row the underline covers only the word. Inner link words also
		    // cover the space before them, so the line looks continuous.
		    if (x == 0) {
			lineX = x;
			lineWidth = nextWordWidth;
		    } else if (curWord != currentRegion.getIndex()) {
			lineX = x;
			lineWidth = spaceWidth + nextWordWidth;
			if (curWord == currentRegion.getLastIndex()) {
			    // For the last word the width becomes spaceWidth + nextWordWidth + 1, so the line
			    // still reaches the end of the word.
			    lineWidth += 1;
			}
		    } else {
			lineX = x + spaceWidth;
			lineWidth = nextWordWidth;
		    }
		    g.drawLine(lineX, y+1, lineX+lineWidth, y+1);
		    currentRegion.addRegion(new Rectangle(lineX, y-ascend, lineWidth, ascend+1));
		    // Regions are visited in the order they were parsed. Only the next one is checked, so
		    // this relies on links not overlapping.
		    if ( regsEnum.hasMoreElements() && curWord == currentRegion.getLastIndex()) {
			currentRegion = (ClickableRegion)regsEnum.nextElement();
			currentRegion.clearRegions();
		    }
		}
	    }
	    
	    if (x != 0) {
		x+= spaceWidth;
	    }
	    // An explicit word color overrides the link and base color for this word only. The base
	    // color is restored right after.
	    Color wordColor = (Color)wordColors.get(new Integer(curWord));
	    if (wordColor != null) { // Unique word color is found
		g.setColor(wordColor);
	    }
	    SwingUtilities2.drawString(owner, g, nextWord, x, y);
	    g.setColor(basicColor);
	    x += nextWordWidth;
	}
	// Revalidating on each paint lets the parent pick up the height implied by the new width.
	Container parent = this.getParent();
	if ( parent != null ) {
	    // the preferred height depends on the current width, so let the parent re-layout
	    parent.invalidate();
	    parent.validate();
	}
    }

    protected void processMouseMotionEvent(MouseEvent e) {
	// While disabled, or once consumed, motion events are neither handled here nor passed to
	// super.
	if (!e.isConsumed() && this.isEnabled()) {
	    switch (e.getID()) {
	    case MouseEvent.MOUSE_MOVED:
		updateHover(e.getPoint());
		break;
	    default:
		super.processMouseMotionEvent(e);
		break;
	    }
	}
    }

    protected void processMouseEvent(MouseEvent e) {
	if (!e.isConsumed() && this.isEnabled()) {
	    switch (e.getID()) {
	    case MouseEvent.MOUSE_CLICKED: {
		// Listeners on this component fire before the owner pane. Hover is then cleared, so the
		// link is not highlighted after the click.
		if (hoveredRegion != null) {
		    fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, hoveredRegion.getName()));
		    if (owner != null) {
			owner.fireActionPerformed(new ActionEvent(owner, ActionEvent.ACTION_PERFORMED, hoveredRegion.getName()));
		    }
		    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		    handCursor = false;
		    hoveredRegion = null;
		    repaint();
		}
		break;
	    }
	    case MouseEvent.MOUSE_ENTERED:
		updateHover(e.getPoint());
		break;
	    case MouseEvent.MOUSE_EXITED: {
			    		    if (handCursor) {
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				handCursor = false;
			    }
			    if (hoveredRegion != null) {
				hoveredRegion = null;
				repaint();
			    }
			    break;
		}
	    default:
		super.processMouseEvent(e);
		break;
	    }
	}
    }

    private void updateHover(Point point) {
	ClickableRegion region = regionAt(point);
	if (region != null) {	// clicable region found
	    if (!handCursor) {
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		handCursor = true;
	    }
	    if (region != hoveredRegion) {
		hoveredRegion = region;
		repaint();
			    }
	} else {	// clicable region NOT found
	    if (handCursor) {
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		handCursor = false;
	    }
	    if (hoveredRegion != null) {
		hoveredRegion = null;
		repaint();
	    }
	}
    }

    /**
     * The first region in parse order whose rectangles contain the point is the one that wins.
     */
    private ClickableRegion regionAt(Point point) {
	ClickableRegion region;
	for (Enumeration e = regions.elements(); e.hasMoreElements();) {
	    region = (ClickableRegion)e.nextElement();
	    if (region.contains(point))
		return region;
	}
	return null;
    }

    /**
     * Adds an ActionListener
     */
    public synchronized void addActionListener(ActionListener l) {
	actionListeners.addElement(l);
    }

    /**
     * Removes an ActionListener
     */
    public synchronized void removeActionListener(ActionListener l) {
	actionListeners.removeElement(l);
    }

    /**
     * Broadcasts an action event to all listeners
     */
    private void fireActionPerformed(ActionEvent actionEvent) {
	Vector v = null;
	ActionListener[] listeners = null;

	// Listeners are copied under the lock and called outside it. This way a listener can add or
	// remove listeners without deadlock or concurrent modification.
	synchronized (this) {
	    listeners = new ActionListener[actionListeners.size()];
	    actionListeners.copyInto(listeners);
	}

	for (int i = 0; i < listeners.length; i++) {
	    listeners[i].actionPerformed(actionEvent);
	}
    }
		
}
