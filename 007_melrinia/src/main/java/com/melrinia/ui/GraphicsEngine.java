/*
 * Provides AWT drawing and text layout for printed or on-screen output through a single engine
 * whose Graphics, print job and engine instance are static and shared. A factory method
 * (forPrintJob or forGraphics) must run first: it replaces the shared Graphics, and every instance
 * method and the static helpers that take no Graphics draw through it. Text methods turn strings
 * into lines with wrapLines, drawing each line one line-height lower and returning the height used
 * as a BigDecimal so callers can place the next block. Colors are parsed from strings, and every
 * fill method puts the pen back to black afterwards.
 */
package com.melrinia.ui;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.PrintJob;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class GraphicsEngine
{
  private static String os;
  private static String vendor;
  /**
   * Last engine created by a factory method; getInstance returns it, and each new factory call
   * replaces it.
   */
  private static GraphicsEngine eng;
  /**
   * Shared by every instance and by the static helpers, so creating a second engine redirects
   * drawing for all holders of the first.
   */
  private static Graphics g;
  private static PrintJob pj;

  private GraphicsEngine(Graphics graphics)
  {
    g = graphics;
    g.setColor(Color.black);
  }

  public static GraphicsEngine forPrintJob(PrintJob printJob)
    throws Exception
  {
    pj = printJob;

    // Only this factory stores a print job, and resetGraphics and finishPrint rely on it to get
    // fresh graphics and end the page.
    eng = new GraphicsEngine(pj.getGraphics());

    return eng;
  }

  public static GraphicsEngine forGraphics(Graphics graphics)
  {
    eng = new GraphicsEngine(graphics);
    return eng;
  }

  /**
   * Throws until forPrintJob or forGraphics has been called at least once.
   */
  public static GraphicsEngine getInstance()
    throws Exception
  {
    if (eng == null) {
      throw new IllegalStateException("Engine not initialized !!!");
    }

    return eng;
  }

  /**
   * Swaps in fresh graphics from the stored print job, carrying the current font over and setting
   * the pen back to black.
   */
  public void resetGraphics()
  {
    Font font = null;
    if (g != null) {
      font = g.getFont();
      g.dispose();
    }
    g = pj.getGraphics();
    g.setColor(Color.black);
    if (font != null)
      g.setFont(font);
  }

  public void finishPrint()
  {
    if (g != null) {
      g.dispose();
    }
    if (pj != null) {
      pj.end();
    }
  }

  public void drawText(String text, Number x, Number y)
  {
    if (text != null)
      g.drawString(text, x.intValue(), y.intValue());
  }

  public void drawLine(Number left, Number top, Number right, Number bottom)
  {
    g.drawLine(left.intValue(), top.intValue(), right.intValue(), bottom.intValue());
  }

  /**
   * Points 0 to 3 are top-left, top-right, bottom-left and bottom-right, and the four lines join
   * them into the top, bottom, left and right edges.
   */
  public void drawCrossedRect(Number x, Number y, Number width, Number height)
  {
    int[] xPoints = new int[4];
    int[] yPoints = new int[4];

    xPoints[0] = x.intValue();
    xPoints[1] = (x.intValue() + width.intValue());
    yPoints[0] = y.intValue();
    yPoints[1] = yPoints[0];

    xPoints[2] = xPoints[0];
    xPoints[3] = xPoints[1];
    yPoints[2] = (yPoints[0] + height.intValue());
    yPoints[3] = yPoints[2];

    g.drawLine(xPoints[0], yPoints[0], xPoints[1], yPoints[1]);
    g.drawLine(xPoints[2], yPoints[2], xPoints[3], yPoints[3]);
    g.drawLine(xPoints[2], yPoints[2], xPoints[0], yPoints[0]);
    g.drawLine(xPoints[3], yPoints[3], xPoints[1], yPoints[1]);
  }

  public void fillBlueRect(Number x, Number y, Number width, Number height)
  {
    g.setColor(Color.blue);
    g.fillRect(x.intValue(), y.intValue(), width.intValue(), height.intValue());
    g.setColor(Color.black);
  }

  public void fillRectWithColor(Number x, Number y, Number width, Number height, String color)
  {
    // The color string goes through parseColor, which returns null for malformed comma-separated
    // input.
    g.setColor(parseColor(color));
    g.fillRect(x.intValue(), y.intValue(), width.intValue(), height.intValue());
    g.setColor(Color.black);
  }

  public void drawImage(Number x, Number y, Image image)
  {
    g.drawImage(image, x.intValue(), y.intValue(), new Canvas());
  }

  /**
   * The first baseline is y plus the font size, and each later line is one font size lower. The
   * result is lines times font size: three lines at size 10 return 30. Null text draws nothing and
   * returns 0.
   */
  public BigDecimal drawWrappedText(Number x, Number y, Number width, Number height, String text)
  {
    if (text == null) {
      return new BigDecimal(BigInteger.valueOf(0L));
    }
    FontMetrics fm = g.getFontMetrics();
    int lineHeight = fm.getFont().getSize();

    int yB = y.intValue();

    Vector lines = wrapLines(g, text, width.intValue());

    for (int k = 0; k < lines.size(); ++k) {
      yB += lineHeight;

      String text2Draw = (String)lines.elementAt(k);

      g.drawString(text2Draw, x.intValue(), yB);
    }

    return new BigDecimal(BigInteger.valueOf(yB - y.intValue()));
  }

  /**
   * Align 1 centres each line in width, 2 right-aligns it, and any other value leaves it at x.
   * Unlike drawWrappedText there is no null check on text.
   */
  public BigDecimal drawAlignedWrappedText(Number x, Number y, Number width, Number height, String text, Number alignVar)
  {
    FontMetrics fontMetrics = g.getFontMetrics();
    int lineHeight = fontMetrics.getFont().getSize();

    int yB = y.intValue();
    Vector lines = wrapLines(g, text, width.intValue());

    int align = alignVar.intValue();

    for (int k = 0; k < lines.size(); ++k) {
      yB += lineHeight;

      String text2Draw = (String)lines.elementAt(k);
      int textAlignedX = x.intValue();
      int textLength = fontMetrics.stringWidth(text2Draw);

      switch (align)
      {
      case 1:
        textAlignedX += (width.intValue() - textLength) / 2;
        break;
      case 2:
        textAlignedX += width.intValue() - textLength;
      }

      g.drawString(text2Draw, textAlignedX, yB);
    }

    return new BigDecimal(BigInteger.valueOf(yB - y.intValue()));
  }

  /**
   * Runs the same layout as drawWrappedText without drawing, so a caller can learn the block
   * height before placing it.
   */
  public BigDecimal measureWrappedText(Number x, Number y, Number width, Number height, String text)
  {
    if (text == null) {
      return new BigDecimal(BigInteger.valueOf(0L));
    }
    FontMetrics fm = g.getFontMetrics();
    int lineHeight = fm.getFont().getSize();

    int yB = y.intValue();

    Vector lines = wrapLines(g, text, width.intValue());

    for (int k = 0; k < lines.size(); ++k) {
      yB += lineHeight;

      String text2Draw = (String)lines.elementAt(k);
    }

    return new BigDecimal(BigInteger.valueOf(yB - y.intValue()));
  }

  public BigDecimal drawDelimitedText(Number x, Number y, Number width, Number height, String text, String delimitators)
  {
    return drawSplitText(x, y, width, height, text, false, delimitators);
  }

  /**
   * The delimiter list arrives as one string with entries separated by '&', for example ";&,"
   * gives the two delimiters ";" and ",".
   */
  public BigDecimal drawSplitText(Number x, Number y, Number width, Number height, String text, boolean tokenize, String delimitators)
  {
    FontMetrics fm = g.getFontMetrics();
    int lineHeight = fm.getFont().getSize();

    int yB = y.intValue();

    StringTokenizer toks = new StringTokenizer(delimitators, "&");

    Vector vec = new Vector();
    while (toks.hasMoreTokens()) {
      vec.addElement(toks.nextToken());
    }

    String[] strDelimits = new String[vec.size()];
    vec.copyInto(strDelimits);

    Vector lines = splitLines(g, text, width.intValue(), strDelimits, tokenize);

    for (int k = 0; k < lines.size(); ++k) {
      yB += lineHeight;

      String text2Draw = (String)lines.elementAt(k);

      g.drawString(text2Draw, x.intValue(), yB);
    }

    return new BigDecimal(BigInteger.valueOf(yB - y.intValue()));
  }

  public void setFont(String fName, Number fStyle, Number fSize)
  {
    Font f = createFont(fName, fStyle.intValue(), fSize.intValue());
    g.setFont(f);
  }

  /**
   * Substitutes Times New Roman for the logical Serif family only on Windows other than 98 and
   * with the exact vendor string checked, using the properties read in the static block.
   */
  private Font createFont(String family, int style, int size)
  {
    if ((os != null) && (os.startsWith("Windows")) && 
      (!os.startsWith("Windows 98")) && 
      ("Sun Microsystems Inc.".equals(vendor)) && "Serif".equals(family)) {
      return new Font("Times New Roman", style, size);
    }

    return new Font(family, style, size);
  }

  public static Vector wrapLines(String text, int width)
  {
    // Uses the shared Graphics, so it needs an engine to exist first.
    return wrapLines(g, text, width);
  }

  public static Vector wrapLines(Graphics g, String text, int width) {
    StringBuffer sb = new StringBuffer();
    // Tabs and line breaks are delimiters but spaces are not, so the loop below joins the pieces
    // with one space, drops empty runs between breaks and keeps the spaces already there.
    StringTokenizer st = new StringTokenizer(text, "\t\r\n");

    if (st.hasMoreTokens()) {
      sb.append(st.nextToken());
    }

    while (st.hasMoreTokens()) {
      sb.append(" ").append(st.nextToken());
    }

    String text2Place = sb.toString();

    Vector lines = new Vector();

    if (text2Place.length() == 0) {
      return lines;
    }
    FontMetrics fm = g.getFontMetrics();
    int textLength = fm.stringWidth(text2Place);
    // First guess at characters per line from the average glyph width: 600 px over 100 chars gives
    // 6, so width 120 starts with 20 chars. The max and abs keep a zero average from dividing by
    // zero.
    int charLength = textLength / text2Place.length();
    int subLength = width / Math.max(1, Math.abs(charLength));

    while (text2Place.length() > 0) {
      int startIndex = 0;
      int endIndex = (text2Place.length() < subLength) ? text2Place.length() : subLength;

      String subText = text2Place.substring(startIndex, endIndex);

      int subTextWidth = fm.stringWidth(subText);

      // shorten the line until it fits into the given width
      while ((subTextWidth > width) && (endIndex > 0))
      {
        --endIndex;
        subText = text2Place.substring(startIndex, endIndex);
        subTextWidth = fm.stringWidth(subText);
      }

      endIndex = subText.length();

      // When text remains and the cut falls inside a word, the line backs up to its last space,
      // and the space after it is skipped so the next line does not start with one.
      if (endIndex < text2Place.length()) {
        if (text2Place.charAt(endIndex) != ' ') {
          endIndex = subText.lastIndexOf(" ");
        }
        if (endIndex != -1) {
          subText = subText.substring(0, endIndex);
          if (text2Place.charAt(endIndex) == ' ')
            ++endIndex;
        }
        else {
          // With no space to break on, the word is split at the fitting length, and at least one
          // character is taken so the outer loop always ends.
          endIndex = Math.max(subText.length(), 1);
          subText = text2Place.substring(0, endIndex);
        }
      }
      else {
        endIndex = subText.length();
      }
      lines.addElement(subText);

      text2Place = text2Place.substring(endIndex);
    }

    return lines;
  }

  public static Vector splitLines(String text, int width, String[] strDelimits, boolean tokenize)
  {
    return splitLines(g, text, width, strDelimits, tokenize);
  }

  public static Vector splitLines(String text, int width, Vector vDelimits, boolean tokenize) {
    String[] strDelimits = new String[vDelimits.size()];
    vDelimits.copyInto(strDelimits);

    return splitLines(g, text, width, strDelimits, tokenize);
  }

  /**
   * In tokenize mode each delimiter is replaced in turn by the next, so with ";", "," and "|"
   * every ";" becomes "," and then every "," becomes "|", and the text is cut on the last
   * delimiter with empty pieces dropped. Otherwise the text is cut once, at the first delimiter in
   * array order that it contains, keeping that delimiter at the start of the second piece. Each
   * piece is then wrapped separately.
   */
  public static Vector splitLines(Graphics g, String text, int width, String[] strDelimits, boolean tokenize)
  {
    Vector tokens = new Vector();

    if (tokenize) {
      String normalized = new String(text);
      for (int d = 0; d < strDelimits.length - 1; d++) {
        int idx = 0, lastIdx = 0;
        while ((idx = normalized.indexOf(strDelimits[d], lastIdx)) != -1) {
          normalized = normalized.substring(0, idx) + strDelimits[(d + 1)] + normalized.substring(idx + strDelimits[d].length());
          // Resuming after the inserted text stops a replacement that contains the delimiter
          // itself from being matched again.
          lastIdx = idx + strDelimits[(d + 1)].length();
        }
      }
      String last = strDelimits[(strDelimits.length - 1)];
      int start = 0, pos;
      // The length check keeps an empty last delimiter from matching at the same position forever.
      while ((pos = normalized.indexOf(last, start)) != -1 && last.length() > 0) {
        if (pos > start) tokens.addElement(normalized.substring(start, pos));
        start = pos + last.length();
      }
      if (start < normalized.length()) tokens.addElement(normalized.substring(start));
    }
    else {
      boolean found = false;
      for (int d = 0; (d < strDelimits.length) && (!found); d++) {
        int idx = 0;
        if ((idx = text.indexOf(strDelimits[d], idx)) != -1) {
          tokens.addElement(text.substring(0, idx));
          tokens.addElement(text.substring(idx));
          found = true;
        }
      }
      if (!found) {
        tokens.addElement(text);
      }
    }

    Vector lines = new Vector();
    Enumeration en1 = tokens.elements();
    while (en1.hasMoreElements()) {
      Vector lv = wrapLines(g, (String)en1.nextElement(), width);
      for (Enumeration en2 = lv.elements(); en2.hasMoreElements(); ) {
        lines.addElement((String)en2.nextElement());
      }
    }
    return lines;
  }

  /**
   * Widths holds Integer pairs: even entries are column x positions and odd entries are column
   * widths. Each column draws only the first wrapped line of what text remains, one line lower
   * than the previous column, and stops when the text or the pairs run out. The x argument is used
   * as the starting baseline.
   */
  public BigDecimal drawColumns(int x, Vector widths, String text, int align)
  {
    Integer[] aWidths = new Integer[widths.size()];
    widths.copyInto(aWidths);

    FontMetrics fontMetrics = g.getFontMetrics();

    // Uses the font's full line height, not its point size as the other text methods do.
    int lineHeight = fontMetrics.getHeight();

    int yB = x;
    int alignType = align;
    // Tabs and line breaks are turned into spaces as wrapLines does, so the drawn line can be cut
    // from the front of the text.
    text = text.replaceAll("^[\t\r\n]+|[\t\r\n]+$", "").replaceAll("[\t\r\n]+", " ");

    int i = 0;
    while (true)
    {
      // The baseline moves down before the empty-text check, so text that fits in the first of two
      // columns returns two line heights.
      yB += lineHeight;

      Vector lines = wrapLines(g, text, aWidths[(i + 1)].intValue());
      if (lines.size() == 0)
      {
        break;
      }
      String text2Draw = (String)lines.elementAt(0);

      text = text.substring(text2Draw.length());
      if (text.startsWith(" "))
        text = text.substring(1);

      int textAlignedX = aWidths[i].intValue();
      int curWidth = aWidths[(i + 1)].intValue();
      int textLength = fontMetrics.stringWidth(text2Draw);

      switch (alignType)
      {
      case 1:
        textAlignedX += (curWidth - textLength) / 2;
        break;
      case 2:
        textAlignedX += curWidth - textLength;
      }

      g.drawString(text2Draw, textAlignedX, yB);

      i += 2;

      if (i >= aWidths.length) {
        break;
      }
    }

    return new BigDecimal(BigInteger.valueOf(yB - x));
  }

  /**
   * Splits at the first dot and keeps every later digit except further dots. "125.00" gives
   * "125=", "125.5" gives "125-5", and "125" gives "125-".
   */
  public static String formatKopecks(String amount)
  {
    int i = (amount.indexOf(".") != -1) ? amount.indexOf(".") : amount.length();

    StringBuffer rem = new StringBuffer();

    for (int j = i + 1; j < amount.length(); ++j) {
      if (amount.charAt(j) != '.') {
        rem = rem.append(amount.charAt(j));
      }

    }

    String result;
    if (rem.toString().equals("00"))
      result = amount.substring(0, i) + "=";
    else {
      result = amount.substring(0, i) + "-" + rem.toString();
    }
    return result;
  }

  private static Color parseColor(String str)
  {
    if (str == null) return null;

    // 44 is the comma: "12, 34, 56" is read as decimal components, and a missing, non-numeric or
    // out-of-range component returns null.
    if (str.indexOf(44) > -1) {
      int r = -1; int g = -1; int b = -1;
      try {
        StringTokenizer st = new StringTokenizer(str, ", ");

        if (st.hasMoreTokens()) {
          r = Integer.parseInt(st.nextToken());
          if (st.hasMoreTokens()) {
            g = Integer.parseInt(st.nextToken());
            if (st.hasMoreTokens())
              b = Integer.parseInt(st.nextToken());
          }
        }
      }
      catch (NumberFormatException e)
      {
      }

      if ((r <= -1) || (r >= 256) || 
        (g <= -1) || (g >= 256) || 
        (b <= -1) || (b >= 256)) {
        return null;
      }

      return new Color(r, g, b);
    }

    // Otherwise only hex digits are kept and read in pairs as red, green and blue: "#FF8000" gives
    // 255, 128, 0. Extra digits are ignored and missing components stay 0.
    byte[] src = str.toLowerCase().getBytes();
    String chars = "0123456789ABCDEFabcdef";

    int i = 0;
    byte beg = -1;
    int r = 0; int g = 0; int b = 0;
    for (int j = 0; j < src.length; ++j) {
      if (chars.indexOf(src[j]) <= -1) {
        continue;
      }
      if (beg == -1) {
        beg = src[j];
      } else {
        byte[] two = new byte[2];
        two[0] = beg;
        two[1] = src[j];
        beg = -1;

        switch (i)
        {
        case 0:
          r = Integer.parseInt(new String(two), 16);
          ++i;
          break;
        case 1:
          g = Integer.parseInt(new String(two), 16);
          ++i;
          break;
        case 2:
          b = Integer.parseInt(new String(two), 16);
          ++i;
        }
      }

    }

    return new Color(r, g, b);
  }

  /**
   * Centred on x and y, so the bounding box starts r to the left and above and is 2r wide and
   * high.
   */
  public static void drawCircle(Number x, Number y, Number r)
  {
    int xi = x.intValue();
    int yi = y.intValue();
    int ri = r.intValue();

    g.drawOval(xi - ri, yi - ri, 2 * ri, 2 * ri);
  }

  public static void fillCircle(Number x, Number y, Number r, String sColor)
  {
    int xi = x.intValue();
    int yi = y.intValue();
    int ri = r.intValue();

    g.setColor(parseColor(sColor));
    g.fillOval(xi - ri, yi - ri, 2 * ri, 2 * ri);
    g.setColor(Color.black);
  }

  public BigDecimal measureText(String text)
  {
    // Width in pixels in the current font, 0 for null.
    return new BigDecimal((text == null) ? 0 : g.getFontMetrics().stringWidth(text));
  }

  public Graphics getGraphics()
  {
    return g;
  }

  /**
   * Read once when the class loads, for createFont.
   */
  static
  {
    os = System.getProperty("os.name");
    vendor = System.getProperty("java.vendor");
  }
}
