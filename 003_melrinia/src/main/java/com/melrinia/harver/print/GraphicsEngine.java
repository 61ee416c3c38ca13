package com.melrinia.harver.print;

import com.melrinia.util.CodecUtils;

import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.font.TextAttribute;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;

/**
 * Holds one shared drawing context for printing. The Graphics field is static, so the static
 * helpers (formatString, drawCircle) draw with whatever context the last getInstance(Graphics)
 * call supplied.
 */
public final class GraphicsEngine {
    private static GraphicsEngine instance;
    private static Graphics graphics;
    public static final int UNDERLINE = 4;

    /**
     * Every constructed engine replaces the static graphics field for all instances and static
     * helpers, not just this one.
     */
    private GraphicsEngine(Graphics graphics) {
        this.graphics = graphics;
        // The default colour is black with alpha 254 rather than 255. The same value is restored
        // after every temporary colour change and used by parseColor, so keep them in step.
        this.graphics.setColor(new Color(0, 0, 0, 254));
    }

    public static GraphicsEngine getInstance(Graphics graphics) {
        // Each call builds a new engine and replaces the shared one. Earlier references keep
        // working but now draw on the new context.
        instance = new GraphicsEngine(graphics);
        return instance;
    }

    /**
     * Returns the current instance
     *
     * @return graphic engine
     * @throws IllegalStateException if graphic engine was not initialized
     */
    public static GraphicsEngine getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Engine not initialized !!!");
        }
        return instance;
    }

    /**
     * Undo all graphics modifications done to this Graphics object, leaving
     * it available for other uses
     */
    public void dispose() {
        if (graphics != null) {
            graphics.dispose();
        }
    }

    /**
     * Draws the text given by the specified string, using this graphics
     * context's current font and color.
     *
     * @param text   (String) the string to be drawn
     * @param x      (Integer) abscissa
     * @param y      (Integer) ordinate
     */
    public void label(String text, Number x, Number y) {
        if (text != null) {
            graphics.drawString(text, x.intValue(), y.intValue());
        }
    }

    /**
     * Draws a line, using the current color, between the points (x1, y1)
     * and (x2, y2) in this graphics context's coordinate system.
     *
     * @param x1 (int) - the first point's x coordinate.
     * @param y1 (int) - the first point's y coordinate.
     * @param x2 (int) - the second point's x coordinate.
     * @param y2 (int) - the second point's y coordinate.
     */
    public void line(Number x1, Number y1, Number x2, Number y2) {
        graphics.drawLine(x1.intValue(), y1.intValue(), x2.intValue(), y2.intValue());
    }

    /**
     * Draws a line from (x1, y1) to (x2, y2).
     *
     * @param x1          (int) - the first point's x coordinate.
     * @param y1          (int) - the first point's y coordinate.
     * @param x2          (int) - the second point's x coordinate.
     * @param y2          (int) - the second point's y coordinate.
     * @param strokeWidth (float) - line's stroke width.
     */
    public void line(Number x1, Number y1, Number x2, Number y2, float strokeWidth) {
        // Draws on a copy of the context so the wider stroke does not stay on the shared Graphics.
        Graphics2D g2d = (Graphics2D) graphics.create();
        g2d.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2d.drawLine(x1.intValue(), y1.intValue(), x2.intValue(), y2.intValue());
    }

    /**
     * Draws the outline of the specified rectangle.
     *
     * @param x      (int) - the x coordinate of the rectangle to be drawn.
     * @param y      (int) - the y coordinate of the rectangle to be drawn.
     * @param width  (int) - the width of the rectangle to be drawn.
     * @param height (int) - the height of the rectangle to be drawn.
     */
    public void rect(Number x, Number y, Number width, Number height) {
        drawRectOutline(graphics, x, y, width, height);
    }

    /**
     * Draws the outline of the specified rectangle by set line stroke
     *
     * @param x           (int) - the x coordinate of the rectangle to be drawn.
     * @param y           (int) - the y coordinate of the rectangle to be drawn.
     * @param width       (int) - the width of the rectangle to be drawn.
     * @param height      (int) - the height of the rectangle to be drawn.
     * @param strokeWidth (float) - line's stroke width.
     */
    public void rect(Number x, Number y, Number width, Number height, float strokeWidth) {
        // The stroke goes on a copy so later rect/line calls on the shared context keep the
        // default stroke.
        Graphics2D g = (Graphics2D) graphics.create();
        g.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        drawRectOutline(g, x, y, width, height);
    }

    /**
     * Draws four separate lines instead of calling drawRect. Width and height are added to x and y
     * as given, so a negative size draws the outline to the left of or above the origin.
     */
    private void drawRectOutline(Graphics g, Number x, Number y, Number width, Number height) {
        int[] xPoints = new int[4];
        int[] yPoints = new int[4];

        // координаты первой точки прямоугольника
        xPoints[0] = x.intValue();
        yPoints[0] = y.intValue();

        // координаты второй точки прямоугольника
        xPoints[1] = x.intValue() + width.intValue();
        yPoints[1] = yPoints[0];

        // координаты третьей точки прямоугольника
        xPoints[2] = xPoints[0];
        yPoints[2] = yPoints[0] + height.intValue();

        // координаты четвертой точки прямоугольника
        xPoints[3] = xPoints[1];
        yPoints[3] = yPoints[2];

        // установка линий прямоугольника
        g.drawLine(xPoints[0], yPoints[0], xPoints[1], yPoints[1]);
        g.drawLine(xPoints[2], yPoints[2], xPoints[3], yPoints[3]);
        g.drawLine(xPoints[2], yPoints[2], xPoints[0], yPoints[0]);
        g.drawLine(xPoints[3], yPoints[3], xPoints[1], yPoints[1]);
    }

    /**
     * Init textarea(fill in blue)
     */
    public void _textarea(Number x, Number y, Number width, Number height) {
        // The fill colour is temporary. The default near-opaque black is put back so later text is
        // not drawn in blue.
        graphics.setColor(Color.blue);
        graphics.fillRect(x.intValue(), y.intValue(), width.intValue(), height.intValue());
        graphics.setColor(new Color(0, 0, 0, 254));
    }

    /**
     * Fills the specified rectangle.
     * The left and right edges of the rectangle are at x and x + width - 1.
     * The top and bottom edge s are at y and y + height - 1.
     * The resulting rectangle covers an area width pixels wide by height pixels tall.
     * The rectangle is filled using the specified color, after which the current
     * color is reset to black.
     *
     * @param x      (int) - the x coordinate of the rectangle to be filled.
     * @param y      (int) - the y coordinate of the rectangle to be filled.
     * @param width  (int) - the width of the rectangle to be filled.
     * @param height (int) - the height of the rectangle to be filled.
     * @param color  (String) - the fill color, see {@link #setColor(String)}.
     */
    public void fillRect(Number x, Number y, Number width, Number height, String color) {
        // If parseColor returns null (null input or a bad triplet), the fill uses whatever the
        // context does with a null colour. The colour is then reset to the default black.
        graphics.setColor(parseColor(color));
        graphics.fillRect(x.intValue(), y.intValue(), width.intValue(), height.intValue());
        graphics.setColor(new Color(0, 0, 0, 254));
    }

    /**
     * Draws as much of the specified image as is currently available.
     * The image is drawn with its top-left corner at (x, y) in this graphics context's coordinate space.
     * Transparent pixels in the image do not affect whatever pixels are already there.
     *
     * @param x     (int) - the x coordinate.
     * @param y     (int) - the y coordinate.
     * @param image (Image) - the specified image to be drawn. This method does nothing if img is null.
     */
    public void drawImage(Number x, Number y, Image image) {
        graphics.drawImage(image, x.intValue(), y.intValue(), new java.awt.Canvas());
    }

    /**
     * Draws as much of image data as is currently available.
     *
     * @param x          (int) - the x coordinate.
     * @param y          (int) - the y coordinate.
     * @param stringData (String) - encoded serialized ImageIcon
     * @throws RuntimeException if fail to transform data to Image
     */
    public void drawImage(Number x, Number y, String stringData) {
        try {
            byte[] imageData = CodecUtils.fromHexString(stringData);
            ByteArrayInputStream bais = new ByteArrayInputStream(imageData);
            // Deserialization is limited to ImageIcon, its accessibility inner class and int
            // arrays. Any other class in the stream fails with InvalidClassException before it is
            // loaded.
            ObjectInputStream ois = new ObjectInputStream(bais) {
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    if (!ImageIcon.class.getName().equals(name)
                            && !"javax.swing.ImageIcon$AccessibleImageIcon".equals(name)
                            && !"[I".equals(name)) {
                        throw new InvalidClassException(name, "Unexpected class in image data");
                    }
                    return super.resolveClass(desc);
                }
            };
            ImageIcon icon = (ImageIcon) ois.readObject();
            Image image = icon.getImage();
            graphics.drawImage(image, x.intValue(), y.intValue(), new java.awt.Canvas());
        } catch (Exception e) {
            throw new RuntimeException("Ошибка преобразования объекта");
        }
    }

    /**
     * Draws the specified box, using the default alignment (left-aligned)
     *
     * @param x      (int) - the origin x-coord.
     * @param y      (int) - the origin y-coord.
     * @param width  (int) - the box's width.
     * @param height (int) - the box's height.
     * @param text   (String) - the message to be drawn.
     * @return (BigDecimal) - height of drawn boxes.
     * @see GraphicsEngine#textbox(Number, Number, Number, Number, String, Number)
     */
    public BigDecimal textbox(Number x, Number y, Number width, Number height, String text) {
        // Null text draws nothing and reports a height of zero.
        if (text == null) {
            return new BigDecimal("0");
        }

        final FontMetrics fm = graphics.getFontMetrics();
        final Font font = fm.getFont();

        // The line step is the font's point size, not FontMetrics height. For example, 5 wrapped
        // lines at size 10 give a returned height of 50.
        int hozSize = font.getSize();

        Vector source = formatString(graphics, text, width.intValue());
        int ypos = y.intValue();
        for (int i = 0; i < source.size(); i++) {
            ypos += hozSize;
            String token = (String) source.elementAt(i);
            graphics.drawString(token, x.intValue(), ypos);
        }
        // The result is the total vertical advance: one font size per wrapped line. It is zero
        // when the text wraps to no lines.
        return new BigDecimal(String.valueOf(ypos - y.intValue()));
    }

    /**
     * Draws the specified box
     *
     * @param x      (int) - the origin x-coord.
     * @param y      (int) - the origin y-coord.
     * @param width  (int) - the box's width.
     * @param height (int) - the box's height.
     * @param text   (String) - the message to be drawn.
     * @param align  (int) - the box's alignment: 1 (center), 2 (right),
     *               any other value (left, default).
     * @return (BigDecimal) - height of drawn boxes.
     */
    public BigDecimal textbox(Number x, Number y, Number width, Number height, String text, Number align) {
        // Unlike the five-argument overload, null text is not checked here.
        FontMetrics fm = graphics.getFontMetrics();
        int hozSize = fm.getFont().getSize();
        Vector source = formatString(graphics, text, width.intValue());

        int ypos = y.intValue();
        int a = align.intValue();

        for (int i = 0; i < source.size(); i++) {
            ypos += hozSize;
            String token = (String) source.elementAt(i);
            int xpos = x.intValue();
            int messageWidth = fm.stringWidth(token);

            switch (a) {
                case 1:
                    // Centring uses integer division. With width 100 and a 41-wide line, the
                    // offset is 29. A line wider than the box gives a negative offset.
                    xpos += (width.intValue() - messageWidth) / 2;
                    break;
                case 2:
                    xpos += (width.intValue() - messageWidth);
                    break;
                default:
                    break;
            }
            graphics.drawString(token, xpos, ypos);
        }

        return new BigDecimal(String.valueOf(ypos - y.intValue()));
    }

    /**
     * Prints a line with embedded HTML style. The following html-tags are interpreted:
     * &lt;b&gt;, &lt;i&gt;, &lt;u&gt;.
     *
     * @param position - the position where printing starts
     * @param x        (int) - start of the span, x-coordinate (points).
     * @param y        (int) - start of the span, y-coordinate (points).
     * @param string   (String) - an unformatted HTML line.
     * @param newLine  (boolean) - ignored
     * @return (Point) - where to signal the next element to print.
     */
    public Point span(Point position, Number x, Number y, String string, boolean newLine) {
        return span(position, x, y, string);
    }

    /**
     * Prints a line with embedded HTML style. The following html-tags are interpreted:
     * &lt;b&gt;, &lt;i&gt;, &lt;u&gt;.
     *
     * @param position - the position where printing starts
     * @param x        (int) - start of the span, x-coordinate (points).
     * @param y        (int) - start of the span, y-coordinate (points).
     * @param string   (String) - an unformatted HTML line.
     * @return (Point) - where to signal the next element to print.
     */
    public Point span(Point position, Number x, Number y, String string) {
        return span(graphics, null, new TextSpan(position, x, y), string);
    }

    /**
     * Prints a basic HTML line using the specified layout.
     *
     * @param g          (Graphics) - the Graphics object.
     * @param scanFont   (Font) - the font for determining positions.
     * @param textSpan   (TextSpan) - the layout.
     * @param originHTML (String) - an unformatted HTML line.
     * @return (Point) - where to signal the next element to print.
     */
    public static Point span(Graphics g, Font scanFont, TextSpan textSpan, String originHTML) {
        // The layout state lives in textSpan.extents, which holds the open counts of b, i and u.
        // The caller can then continue styling across several calls.
        String htmlString = originHTML;
        Font origFont = null;
        // With a Graphics, the scan font is rebuilt as the plain version of the current font, and
        // the caller's scanFont argument is ignored. The original font is put back at the end.
        if (g != null) {
            origFont = g.getFont();
            scanFont = new Font(origFont.getName(), Font.PLAIN, origFont.getSize());
            g.setFont(scanFont);
        }

        int i = 0;
        int nextToken = 0;

        int b = textSpan.extents[0];
        int italic = textSpan.extents[1];
        int u = textSpan.extents[2];

        // Builds the starting style from the counts carried in. UNDERLINE (4) sits outside the
        // Font.BOLD|ITALIC bits (3), and deriveStyledFont turns it into an underline attribute.
        int newStyle = (b == 0 ? 0 : Font.BOLD) +
                (italic == 0 ? 0 : Font.ITALIC) +
                (u == 0 ? 0 : UNDERLINE);
        Font scanFontScanFont = deriveStyledFont(scanFont, newStyle);
        if (g != null)
            g.setFont(scanFontScanFont);
        int fontspec = newStyle;

        boolean overflowed = false;
        while (i < htmlString.length()) {
            // Only characters before the next '<' belong to the current style run. With no more
            // tags, i jumps to the end so the tail is drawn after the loop.
            i = htmlString.indexOf('<', i);
            if (i == -1) {
                i = htmlString.length();
                continue;
            }

            // The counts are written back before the tag changes them, so if drawing overflows and
            // the loop stops, extents still describe the style of the undrawn text.
            textSpan.extents[0] = b;
            textSpan.extents[1] = italic;
            textSpan.extents[2] = u;
            if (htmlString.startsWith("<b>", i)) {
                b++;
            } else if (htmlString.startsWith("</b>", i)) {
                b--;
            } else if (htmlString.startsWith("<i>", i)) {
                italic++;
            } else if (htmlString.startsWith("</i>", i)) {
                italic--;
            } else if (htmlString.startsWith("<u>", i)) {
                u++;
            } else if (htmlString.startsWith("</u>", i)) {
                u--;
            } else {
                i++;
                continue;
            }

            // Closing tags without matching opens can drive a count below zero. Only a count above
            // zero turns the style on, so the extra closes are absorbed.
            newStyle = (b > 0 ? Font.BOLD : 0)
                    | (italic > 0 ? Font.ITALIC : 0)
                    | (u > 0 ? UNDERLINE : 0);
            // The pending text is flushed only when the effective style really changes. Nested or
            // repeated tags of the same kind therefore do not split the run.
            if (newStyle != fontspec) {
                FontMetrics fm = g == null
                        ? Toolkit.getDefaultToolkit().getFontMetrics(scanFontScanFont)
                        : g.getFontMetrics();
                int charToPrint = textSpan.startIndex;
                drawTextSegment(g, fm, textSpan, htmlString.substring(nextToken, i));
                // startIndex advances only by characters actually drawn. If fewer than the segment
                // length were consumed, the text ran past the allowed area, and the rest is not
                // drawn.
                if (textSpan.startIndex - charToPrint < i - nextToken) {
                    overflowed = true;
                    break;
                }

                textSpan.extents[0] = b;
                textSpan.extents[1] = italic;
                textSpan.extents[2] = u;

                scanFontScanFont = deriveStyledFont(scanFontScanFont, newStyle);
                if (g != null)
                    g.setFont(scanFontScanFont);
                fontspec = newStyle;
            }
            // Tags are 3 characters long when opening and 4 when closing. startIndex counts tag
            // characters too, so it stays aligned with the raw HTML string.
            int step = htmlString.charAt(i + 1) == '/' ? 4 : 3;
            i += step;
            nextToken = i;
            textSpan.startIndex += step;
        }

        if (!overflowed) {
            drawTextSegment(g, g == null
                    ? Toolkit.getDefaultToolkit().getFontMetrics(scanFontScanFont) : g.getFontMetrics(),
                    textSpan, htmlString.substring(nextToken, i));
        }

        if (g != null)
            g.setFont(origFont);
        return textSpan.origin;
    }

    /**
     * Create a new font from an existing font
     *
     * @param base  (Font) - base font
     * @param style (int) - style specification
     * @return (Font) - new font
     */
    private static Font deriveStyledFont(Font base, int style) {
        // Only the bold/italic bits (style & 3) go to the Font constructor. Any higher bit, such
        // as UNDERLINE, adds the underline text attribute.
        Font result = new Font(base.getName(), style & 3, base.getSize());
        if ((style & 3) != style) {
            Map fontAttributes = new HashMap();
            fontAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
            result = result.deriveFont(fontAttributes);
        }
        return result;
    }

    /**
     * Draws the specified text in the current font and style.
     *
     * @param g        (Graphics) - target context.
     * @param fm       (FontMetrics) - the associated metrics.
     * @param textSpan (TextSpan) - the layout.
     * @param string   (String) - the text to draw.
     * @return (Point) - where to signal the next element to print.
     */
    private static Point drawTextSegment(Graphics g, FontMetrics fm, TextSpan textSpan, String string) {
        // Entities are decoded after the tag scan, so an escaped &lt;b&gt; prints as text and does
        // not change the style.
        String htmlString = string.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
        if (fm == null)
            fm = g.getFontMetrics();

        Point p = textSpan.origin;
        int xpos = (int) p.getX();
        int ypos = (int) p.getY();

        int textSizH = fm.getFont().getSize();
        // Despite the field names, spanWidth serves as the left clip/wrap x and maxLines as the
        // right limit. Text starting left of spanWidth is not drawn at all.
        int clipX1 = textSpan.spanWidth.intValue();
        int clipX2 = textSpan.maxLines.intValue();

        htmlString = normalizeWhitespace(htmlString);

        if (htmlString.length() == 0 || xpos < clipX1)
            return p;
        // The average character width seeds splitAtWidth's first guess. The empty string was
        // rejected just above, so this cannot divide by zero.
        int avg = fm.stringWidth(htmlString) / htmlString.length();
        while (htmlString.length() > 0) {
            // The overflowed flag lets a segment continuing a line wrap with an empty first part.
            // A word that does not fit after earlier text then moves to the next line instead of
            // being cut.
            Vector result = splitAtWidth(htmlString, fm, clipX2 - xpos, avg, textSpan.overflowed);

            String token = (String) result.get(0);
            htmlString = (String) result.get(1);

            ypos += textSizH;
            // Stops once the next baseline would pass pendingEnd. Text not drawn is also not
            // counted in startIndex, and span uses that gap to detect overflow.
            if (ypos > textSpan.pendingEnd)
                break;

            if (g != null && token.length() > 0)
                g.drawString(token, xpos, ypos);

            textSpan.startIndex += ((Integer) result.get(2)).intValue();
            textSpan.overflowed = token.length() > 0;

            // Only the last piece keeps its x, so the next segment continues on the same line.
            // Earlier pieces wrap back to the left edge.
            if (htmlString.length() == 0) {
                xpos += fm.stringWidth(token);
            } else {
                xpos = clipX1;
            }
        }

        // The returned point is the baseline of the last line minus one font size, i.e. the top of
        // that line. The next call adds the size back.
        p.setLocation(xpos, ypos - textSizH);
        return p;
    }

    /**
     * Split off a section of text from the beginning of the specified string
     * that will fit within the given width.
     *
     * @param s        (String) - source line.
     * @param fm       (FontMetrics) - associated font metrics.
     * @param maxWidth (int) - maximum width.
     * @param avg      (int) - the average widt of a character.
     * @param canEmpty (boolean) - if nothing fits, return an empty string.
     * @return (Vector)previous portion (String), the rest (String),
     * number of characters that fit (Integer), with whitespaces
     */
    private static Vector splitAtWidth(String s, FontMetrics fm, int maxWidth, int avg, boolean canEmpty) {
        // Starts from the estimated fit maxWidth/avg and shrinks one character at a time. An avg
        // of 0 (characters narrower than a pixel) counts as 1.
        String hold = s.substring(0, Math.min(maxWidth / Math.max(avg, 1), s.length()));
        while (fm.stringWidth(hold) > maxWidth && hold.length() > 0)
            hold = s.substring(0, hold.length() - 1);

        int fits = hold.length();
        if (fits < s.length()) {
            // A split that falls inside a word goes back to the last space in the fitting part. A
            // split right on a space keeps the whole fit and drops that space.
            if (s.charAt(fits) != ' ')
                fits = hold.lastIndexOf(" ");
            if (fits != -1) {
                hold = hold.substring(0, fits);
                if (s.charAt(fits) == ' ')
                    fits++;
            } else if (canEmpty) {
                hold = "";
                fits = 0;
            } else {
                fits = Math.max(hold.length(), 1);
                hold = s.substring(0, fits);
            }
        }
        // The count returned includes a consumed space. For example, "ab cd" at a fit of 3 gives
        // "ab", "cd" and 3.
        s = s.substring(fits);
        Vector v = new Vector();
        v.add(hold);
        v.add(s);
        v.add(new Integer(fits));
        return v;
    }

    /**
     * Replaces tabs and line breaks in the line with single spaces.
     *
     * @param s String
     * @return String
     */
    private static String normalizeWhitespace(String s) {
        StringBuffer sb = new StringBuffer();
        // Tabs and CR/LF are token delimiters, so runs of them collapse to one space and leading
        // or trailing ones vanish. Plain spaces are kept as they are.
        StringTokenizer st = new StringTokenizer(s, "\t\r\n");
        if (st.hasMoreTokens())
            sb.append(st.nextToken());
        while (st.hasMoreTokens())
            sb = sb.append(" ").append(st.nextToken());
        return sb.toString();
    }
    
    /**
     * Computes the height the text would take when wrapped to the box width,
     * without drawing it.
     * @param x (int) - the upper-left x-coord.
     * @param y (int) - the upper-left y-coord.
     * @param w (int) - width box
     * @param h (int) - box height
     * @param text (String) - message text.
     * @return (BigDecimal) - height of the wrapped text.
     */
    public BigDecimal _textbox( Number x, Number y, Number w, Number h, String text )
	{
		FontMetrics fm = graphics.getFontMetrics();
		Font font = fm.getFont();
		int horSize = font.getSize();
		
		Vector source = formatString(graphics, text, w.intValue());
		int ypos = y.intValue();
		for( int i=0; i<source.size(); i++ )
		{
			ypos += horSize;
			String token = (String)source.elementAt(i);
		}

		return new BigDecimal( String.valueOf(ypos - y.intValue()) );
	}
    
    /**
     * Similar textbox but with a set of delimiters
     * @param x (int) - the upper-left x-coord.
     * @param y (int) - the upper-left y-coord.
     * @param width (int) - the box's width.
     * @param height (int) - the box's height.
     * @param text (String) - message text.
     * @param delimiters (String) - a set of delimiters separated by '&amp;'.
     */
    public BigDecimal textbox( Number x, Number y, Number width, Number height, String text, String delimiters )
	{
    	return textbox(x, y, width, height, text, false, delimiters);
	}
    
    /**
     * Similar textbox but with a set of delimiters
     * @param x (int) - the upper-left x-coord.
     * @param y (int) - the upper-left y-coord.
     * @param width (int) - the box's width.
     * @param height (int) - the box's height.
     * @param text (String) - message text.
     * @param converting (boolean) <br>
     * [true] - each delimiter from <b>userData</b> is replaced in the text by the next one,
     * and the text is divided at every occurrence of the last delimiter.<br>
     * [false] - the text is divided once, before the first delimiter from <b>userData</b> it contains.
     * @param userData (String) - delimiters separated by '&amp;'.
     */
    public BigDecimal textbox( Number x, Number y, Number width, Number height, String text, boolean converting, String userData )
	{
    	// Calculation size of font
		FontMetrics fm = graphics.getFontMetrics();
		Font font = fm.getFont();
		int horSize = font.getSize();

		// Empty entries between '&' separators are dropped by StringTokenizer, so "a&&b" gives two
		// delimiters.
		StringTokenizer tokens = new StringTokenizer( userData, "&" );
		Vector dataArray = new Vector();
		while( tokens.hasMoreTokens() )
			dataArray.addElement( tokens.nextToken() );
		String[] str_array = new String[dataArray.size()];
		dataArray.copyInto( str_array );
		
		// This is the boolean formatString overload: converting chooses replace-and-tokenize
		// against a single split.
		Vector data = formatString( graphics, text, width.intValue(), str_array, converting );
		int ypos = y.intValue();
		for( int i=0; i<data.size(); i++ )
		{
			ypos += horSize;
			String token = (String)data.elementAt(i);
			graphics.drawString( token, x.intValue(), ypos );
		}
		return new BigDecimal( String.valueOf(ypos - y.intValue()) );
	}
    
     /**
     * Sets this graphics context's font to the specified font.
     * All subsequent text operations that this graphics context performs will use this font.
     * @param family (String) - font name ("Dialog", "Serif", "Monospaced").
     * @param style (int) - style bits: Font.BOLD, Font.ITALIC and UNDERLINE.
     * @param size (int) - font's size in measurement.
     * @see java.awt.Font
     */
    public void font(String family, Number style, Number size) {
        Font font = getFontByLogicName(family, style.intValue(), size.intValue());
        graphics.setFont(font);
    }

    /**
     * Returns font by logical name, basing on the family, the style and the size of the font.
     * @param family (String) - font name ("Dialog", "Serif", "Monospaced").
     * @param style  (int) - style bits: Font.BOLD, Font.ITALIC and UNDERLINE.
     * @param size   (int) - font's size in measurement.
     * @return font instance
     * @see java.awt.Font
     */
    public static Font getFontByLogicName(String family, int style, int size) {
        // Serif requests go to the first available of the two named families, and fall back to the
        // name as given if neither is installed.
        if ("Serif".equals(family) || "TimesRoman".equals(family)) {
            if (isFontFamilyAvailable("Times New Roman")) {
                return createFont("Times New Roman", style, size);
            } else if (isFontFamilyAvailable("Nimbus Roman No9 L")) {
                return createFont("Nimbus Roman No9 L", style, size);
            }
        }
        return createFont(family, style, size);
    }

    private static Font createFont(String fontName, int style, int size) {
        // Only the bold/italic bits go to Font. The UNDERLINE bit becomes a text attribute, as in
        // deriveStyledFont.
        if ((style & 3) == style) {
            return new Font(fontName, style, size);
        } else {
            Map fontAttributes = new HashMap();
            fontAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
            return new Font(fontName, style & 3, size).deriveFont(fontAttributes);
        }
    }

    private static boolean isFontFamilyAvailable(String family) {
        // Asks the local graphics environment for all family names on every call.
        String fonts[] = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        for (int i = 0; i < fonts.length; i++)
            if (family.equals(fonts[i]))
                return true;
        return false;
    }

    /**
     * Divides a line into horizontal bands.
     *
     * @param s     - intermediate buffer, passing text
     * @param width - band width, at which is necessary the text to be cut
     * @return - a vector of formatted strings
     */
    public static Vector formatString(String s, int width) {
        return formatString(graphics, s, width);
    }

    /**
     * Divides a line into horizontal bands.
     *
     * @param g     - graphics object
     * @param s     - intermediate buffer, passing text
     * @param width - band width, at which is necessary the text to be cut
     * @return - a vector of formatted strings
     */
    public static Vector formatString(Graphics g, String s, int width) {
        s = normalizeWhitespace(s);

        Vector collect = new Vector();
        // Text that is empty after normalization gives an empty vector, so textbox reports a
        // height of zero.
        if (s.length() == 0)
            return collect;

        // Divides the intermediate code string
        FontMetrics fm = g.getFontMetrics();
        int avg = fm.stringWidth(s) / s.length();
        while (s.length() > 0) {
            // canEmpty is false here, so every pass consumes at least part of s and the loop ends.
            Vector result = splitAtWidth(s, fm, width, avg, false);
            String hold = (String) result.get(0);
            s = (String) result.get(1);
            collect.addElement(hold);
        }
        return collect;
    }

    /**
     * Divides a string into horizontal bands.
     *
     * @param s - intermediate buffer, passing text
     * @param sw - the band width, at which is necessary the text to be cut
     * @param which - delimiters
     * @param once - if true, each delimiter is replaced by the next one and the text is
     *             divided at the last one; otherwise the text is divided once, before the
     *             first delimiter found
     * @return - vector of strings
     */
    public static Vector formatString( String s, int sw, String[] which, boolean once ) {
        return formatString( graphics, s, sw, which, once );
    }

    /**
     * Divides a string into horizontal bands.
     *
     * @param s - intermediate buffer, passing text
     * @param sw - the band width, at which is necessary the text to be cut
     * @param which - delimiters
     * @param once - if true, each delimiter is replaced by the next one and the text is
     *             divided at the last one; otherwise the text is divided once, before the
     *             first delimiter found
     * @return - vector of strings
     */
    public static Vector formatString( String s, int sw, Vector which, boolean once ) {
        String[] str_array = new String[which.size()];
        which.copyInto(str_array);
        return formatString( graphics, s, sw, str_array, once );
    }

    /**
     * Divides a string into horizontal bands of text.
     * @param g - graphics object
     * @param s - intermediate buffer, passing text
     * @param sw - the band width, at which is necessary the text to be cut
     * @param which - delimiters
     * @param once - if true, each delimiter is replaced by the next one and the text is
     *             divided at the last one; otherwise the text is divided once, before the
     *             first delimiter found
     * @return - vector of strings
     */
    public static Vector formatString( Graphics g, String s, int sw, String[] which, boolean once ) {
        Vector holds = new Vector();

        if( once )
        {
    		String _s = new String( s );
        	// Each delimiter is replaced by the next one in the list, chaining everything into the
        	// last delimiter, which then splits the text. The scan resumes after the inserted
        	// replacement, so text it brings in is not replaced again by the same delimiter.
        	for( int j=0; j<which.length-1; j++ )
            {
                int d = 0, hold = 0;
                while( (hold = _s.indexOf(which[j], d)) != -1 )
                {
                	_s = _s.substring(0, hold) + which[j+1] + _s.substring( hold + which[j].length() );
                    d = hold + which[j+1].length();
                }
            }
            // The text is split at each whole occurrence of the last delimiter; empty pieces are
            // dropped.
            String last = which[which.length-1];
            int d = 0, hold;
            while( (hold = _s.indexOf(last, d)) != -1 && last.length() > 0 )
            {
            	if( hold > d ) holds.addElement( _s.substring(d, hold) );
            	d = hold + last.length();
            }
            if( d < _s.length() ) holds.addElement( _s.substring(d) );
        }
        else
        {
    		boolean found = false;
    		// Only the first delimiter in list order that occurs splits the text, once. The second
    		// part keeps the delimiter at its start.
    		for( int i=0; i<which.length && !found; i++ )
            {
                int d = 0, hold = 0;

                if( (hold = s.indexOf(which[i], d)) != -1 )
                {
                   holds.addElement( s.substring(d, hold) );
                   holds.addElement( s.substring(hold) );
                   found = true;
                }
            } // END FOR which
            if( !found ) holds.addElement( s );
        }

        Vector collect = new Vector();
        Enumeration i = holds.elements();
        while (i.hasMoreElements()) {
            Enumeration j = formatString(g, (String) i.nextElement(), sw).elements();
            while (j.hasMoreElements())
                collect.addElement((String) j.nextElement());
        }
        return collect;
    }

    /**
     * Prints the text along a set of columns, typically in tabular format.
     * The columns are given as consecutive pairs of Integers: the x-coordinate
     * of the column and its width.
     *
     * @param top (int) - the top position
     * @param cols (Vector) - the column boundaries
     * @param text (String) - the text
     * @param align (int) - the style of alignment: 1 (center), 2 (right-justify), any other value (default).
     */
    public BigDecimal polytextbox(int top, Vector cols, String text, int align) {

        // Elements must be Integers in pairs of x and width. An odd count throws when the width of
        // the final x is read.
        Integer temp[] = new Integer[cols.size()];
        cols.copyInto(temp);

        FontMetrics fm = graphics.getFontMetrics();
        int lineHeight = fm.getHeight();

        text = normalizeWhitespace(text);
        int y = top;
        int a = align;
        int i = 0;
        boolean more = true;
        while (more) {
            y += lineHeight;
            // Each column takes exactly one wrapped row. The rest of the text moves on to the next
            // column, and filling stops when the text runs out or the columns do.
            Vector rows = formatString(graphics, text, temp[i + 1].intValue());
            if (rows.size() == 0)
                more = false;
            else {
                String row = (String) rows.elementAt(0);
                // Removes the row's characters and the space consumed at a wrap point.
                text = text.substring(row.length());
                if (text.startsWith(" "))
                    text = text.substring(1);
                int xPos = temp[i].intValue();
                int w = temp[i + 1].intValue();
                int mlen = fm.stringWidth(row);
                switch (a) {
                    case 1:
                        xPos += (w - mlen) / 2;
                        break;
                    case 2:
                        xPos += (w - mlen);
                        break;
                    default:
                        break;
                }
                graphics.drawString(row, xPos, y);
                i += 2;
                if (i >= temp.length)
                    more = false;
            }
        }
        return new BigDecimal(String.valueOf(y - top));
    }

    /**
     * Formats an amount for printing: the digits after the point are written
     * after a dash, or replaced by "=" when they are "00".
     *
     * @param buffer String
     * @return String
     */
    public static String convertCBAmount(String buffer) {

        // Without a '.', x is the string length, the decimal part is empty and "-" is appended.
        // For example, "12.50" gives "12-50", "12.00" gives "12=", and "12" gives "12-".
        int x = buffer.indexOf(".") != -1 ? buffer.indexOf(".") : buffer.length();

        StringBuffer decstring = new StringBuffer();
        for (int d = x + 1; d < buffer.length(); d++)
            if (buffer.charAt(d) != '.')
                decstring = decstring.append(buffer.charAt(d));

        if (decstring.toString().equals("00"))
            buffer = buffer.substring(0, x) + "=";
        else
            buffer = buffer.substring(0, x) + "-" + decstring.toString();
        return buffer;
    }

    /**
     * Gets the current clipping area.
     *
     * @return (Shape) - a Shape object that is the current clipping area.
     */
    public Shape getClip() {
        return graphics.getClip();
    }

    /**
     * Sets the current clip to the rectangle specified by the given coordinates.
     * Rendering operations have no effect outside of the clipping area.
     *
     * @param x      (int) - the x coordinate of the new clip rectangle.
     * @param y      (int) - the y coordinate of the new clip rectangle.
     * @param width  (int) - the width of the new clip rectangle.
     * @param height (int) - the height of the new clip rectangle.
     */
    public void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    /**
     * Sets the current clipping area to an arbitrary clip shape.
     * Not all objects that implement the Shape interface can be used to set the clip.
     * The only Shape objects that are guaranteed to be supported are Shape objects that are
     * obtained via the getClip method and via rectangle's. Other Shape objects
     * will either cause an IllegalArgumentException or no-op depending on the implementation.
     *
     * @param clip (Shape) - the Shape to use to set the clip.
     */
    public void setClip(Shape clip) {
        graphics.setClip(clip);
    }

    /**
     * Sets this graphics context's current color to the specified color.
     * All subsequent graphics operations using this graphics context
     * will use this specified color.
     *
     * @param colorDescription триплет R,G,B через запятую либо
     *                         шестнадцатеричная строка
     */
    public void setColor(String colorDescription) {
        graphics.setColor(parseColor(colorDescription));
    }

    private static Color parseColor(String colorDescription) {
        if (colorDescription == null)
            return null;

        // цвет задан триплетом RGB
        if (colorDescription.indexOf(',') > -1) {
            // Values missing or not numeric stay at -1 and fail the range check, so a bad triplet
            // returns null, not a colour. For example, "10, 20, 30" gives RGB(10,20,30).
            int r = -1, g = -1, b = -1;
            try {
                StringTokenizer stringTokenizer = new StringTokenizer(colorDescription, ", ");
                if (stringTokenizer.hasMoreTokens())
                    r = Integer.parseInt(stringTokenizer.nextToken());
                if (stringTokenizer.hasMoreTokens())
                    g = Integer.parseInt(stringTokenizer.nextToken());
                if (stringTokenizer.hasMoreTokens())
                    b = Integer.parseInt(stringTokenizer.nextToken());
            } catch (java.lang.NumberFormatException e) {
            }
            if (r > -1 && r < 256 && g > -1 && g < 256 && b > -1 && b < 256)
                return new Color(r, g, b, 254);
            else
                return null;
        }
        // The hex form reads hex digits in pairs and skips every other character, so "#FF8000"
        // gives r=255, g=128, b=0. Extra pairs after the third are ignored, and missing ones stay
        // 0.
        byte[] descriptionBytes = colorDescription.toLowerCase().getBytes();
        String hexDigits = "0123456789ABCDEFabcdef";
        int c = 0;
        int firstHalf = -1;
        int r = 0, g = 0, b = 0;
        for (int i = 0; i < descriptionBytes.length; i++)
            if (hexDigits.indexOf(descriptionBytes[i]) > -1)
                if (firstHalf == -1) {
                    firstHalf = descriptionBytes[i];
                } else {
                    byte[] hexPair = new byte[2];
                    hexPair[0] = (byte) firstHalf;
                    hexPair[1] = descriptionBytes[i];
                    String partial = new String(hexPair);
                    firstHalf = -1;
                    switch (c) {
                        case 0:
                            r = Integer.parseInt(partial, 16);
                            c++;
                            break;
                        case 1:
                            g = Integer.parseInt(partial, 16);
                            c++;
                            break;
                        case 2:
                            b = Integer.parseInt(partial, 16);
                            c++;
                            break;
                    }
                }
        return new Color(r, g, b, 254);
    }

    /**
     * Draws a circle.
     *
     * @param centerX      x coordinate of the center
     * @param centerY      y coordinate of the center
     * @param radius     Radius of circle
     */
    public static void drawCircle(Number centerX, Number centerY, Number radius)
    {
    	int cx = centerX.intValue();
    	int cy = centerY.intValue();
    	int r = radius.intValue();
    	graphics.drawOval( cx-r, cy-r, 2*r, 2*r );
    }
    
    /**
     * Gets the width of a given text.
     * @param text (String) - the text to draw.
     * @return text's width (Integer).
     */
    public Number getTextWidth( String text )
    {
    	FontMetrics fm = graphics.getFontMetrics();
    	return fm.stringWidth( text );
    }
}
