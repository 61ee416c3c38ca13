/*
 * Wraps one Graphics, taken from an AWT PrintJob or given directly, and offers drawing calls that
 * take Number arguments and convert them to int or float. The last printer made by forJob or
 * forGraphics is kept in a static instance that getInstance returns. setFont must come before any
 * text call, because font starts out null and the wrapping, measuring and drawing calls all read
 * it. Wrapped text is split into lines by GraphicsHints and drawn by drawLines, while styled text
 * goes through LineBreakMeasurer in layoutAndDraw; both return the height drawn, so callers can
 * stack blocks. Color fills reset the drawing color to black afterwards.
 */
package com.melrinia.ui;

import com.melrinia.awtx.WindowUtils;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.PrintJob;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.BreakIterator;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import sun.print.ProxyPrintGraphics;

/*
 * Basic drawing operations on a print job or a Graphics object.
 */
public class GraphicsPrinter implements CallbackResult {
   /**
    * Replaced by each forJob or forGraphics call, so getInstance always returns the most recently
    * created printer.
    */
   private static GraphicsPrinter instance;
   /**
    * Stays null for printers made by forGraphics; refreshGraphics reads it, so call
    * refreshGraphics only on printers made by forJob.
    */
   protected PrintJob printJob;
   protected Graphics graphics;


    private GraphicsPrinter(PrintJob printJob) {
       // The other constructor runs first and sets up the graphics, and only then is the job
       // stored.
       this(printJob.getGraphics());
       this.printJob = printJob;
    }

    private GraphicsPrinter(Graphics g) {
       if (g == null) {
          // A null Graphics is swapped for a NullGraphics, so later drawing calls never need a
          // null check.
          g = new NullGraphics();
       }
       graphics = g;
       // Starts in black, the same color that fillRect and fillCircle restore.
       graphics.setColor(Color.black);
    }

    /**
     * Leaves graphics and printJob null, for subclasses that set them up themselves.
     */
    protected GraphicsPrinter() {
    }

    public static GraphicsPrinter forJob(PrintJob job) throws Exception {
       instance = new GraphicsPrinter(job);
       return instance;
    }

    public static GraphicsPrinter forGraphics(Graphics g) {
       instance = new GraphicsPrinter(g);
       return instance;
    }

    public static GraphicsPrinter getInstance() throws java.lang.Exception {
       if (instance == null) {
          // Thrown until forJob or forGraphics has been called at least once.
          throw new IllegalStateException("Engine not initialized !!!");
       }
       return instance;
    }

    public void reinitGraphics() {
       refreshGraphics();
    }

    public void refreshGraphics() {
       if (graphics != null) {
          graphics.dispose();
       }
       // In AWT each PrintJob.getGraphics call returns a Graphics for the next page, so this call
       // also moves output to a new page.
       Graphics g = printJob.getGraphics();
       if (g == null) {
          g = new NullGraphics();
       }
       graphics = g;
       graphics.setColor(Color.black);
       // The new Graphics has its own default font, so the current font is applied again to keep
       // metrics and drawing in step.
       if (font != null) {
          graphics.setFont(font);
       }
    }

    public void close() {
       if (graphics != null) {
          graphics.dispose();
       }
       // Printers made by forGraphics have no job, so only their Graphics is disposed.
       if (printJob != null) {
          printJob.end();
       }
    }

    public void drawText(String s, Number x, Number y) {
       // Null text is ignored; y is the text baseline here, not the top of the text.
       if (s != null) {
          drawString(s, x.floatValue(), y.floatValue());
       }
    }

    public void drawLine(Number x1, Number y1, Number x2, Number y2) {
       graphics.drawLine(x1.intValue(), y1.intValue(), x2.intValue(), y2.intValue());
    }

    /**
     * For x=10, y=20, width=30, height=40 the lines are top (10,20)-(40,20), bottom
     * (10,60)-(40,60), left (10,60)-(10,20) and right (40,60)-(40,20).
     */
    public void drawFrame(Number x, Number y, Number width, Number height) {
       int[] xArr = new int[4];
       int[] yArr = new int[4];
       xArr[0] = x.intValue();
       xArr[1] = x.intValue() + width.intValue();
       yArr[0] = y.intValue();
       yArr[1] = yArr[0];
       xArr[2] = xArr[0];
       xArr[3] = xArr[1];
       yArr[2] = yArr[0] + height.intValue();
       yArr[3] = yArr[2];
       graphics.drawLine(xArr[0], yArr[0], xArr[1], yArr[1]);
       graphics.drawLine(xArr[2], yArr[2], xArr[3], yArr[3]);
       graphics.drawLine(xArr[2], yArr[2], xArr[0], yArr[0]);
       graphics.drawLine(xArr[3], yArr[3], xArr[1], yArr[1]);
    }

    public void fillRect(Number x, Number y, Number width, Number height, String colorName) {
       Color c = WindowUtils.parseColor(colorName);
       graphics.setColor(c);
       graphics.fillRect(x.intValue(), y.intValue(), width.intValue(), height.intValue());
       // Resets to black whatever color was set before, including one set through setColor.
       graphics.setColor(Color.black);
    }

    public void drawImage(Number x, Number y, Image image) {
       // Draws the image at its natural size, read with a null observer.
       this.drawImageScaled(x, y, image.getWidth(null), image.getHeight(null), image);
    }

    public void drawImageResource(Number x, Number y, String resId) {
       Image image = ScreenBuilder.loadImage(resId);
       this.drawImageScaled(x, y, image.getWidth(null), image.getHeight(null), image);
    }

    public void drawImageResource(Number x, Number y, String resId,
                                  Number scaledWidth, Number scaledHeight) {
       this.drawImageScaled(x, y, scaledWidth, scaledHeight, ScreenBuilder.loadImage(resId));
    }

    public BigDecimal drawWrappedText(
        Number x, Number y, Number width, Number height, String text
     ) {
       // Alignment 0 means left-aligned in drawLines.
       return drawWrappedText(x, y, width, height, text, new Integer(0));
    }

    public BigDecimal drawWrappedText(
        Number x, Number y, Number width, Number height, String text, Number align
     ) {
       // Wraps with the field font, so setFont must have been called first.
       Vector lines = GraphicsHints.wrapText(font, text, width.intValue());
       return drawLines(x, y, width, height, lines, align, 0, false);
    }

    public BigDecimal drawUnderlinedText(
        Number x, Number y, Number width, Number height, String text, Number align, Number startpos
     ) {
       Vector lines = GraphicsHints.wrapText(font, text, width.intValue());
       return drawLines(x, y, width, height, lines, align, startpos, true);
    }

    /**
     * Draws text wrapped to the given width, using the '&amp;'-separated splitters from options.
     * @return height of the drawn text
     */
    public BigDecimal drawWrappedText(
        Number x, Number y, Number width, Number height, String text, String options
     ) {
       // Forwards wholeWords as false.
       return drawWrappedText(x, y, width, height, text, false, options);
    }

    public BigDecimal drawWrappedText(
        Number x, Number y, Number width, Number height, String text, boolean wholeWords, String options
     ) {
       return drawWrappedText(x, y, width, height, text, wholeWords, options, new Integer(0));
    }
    public BigDecimal drawWrappedText(
        Number x, Number y, Number width, Number height, String text, boolean wholeWords, String options, Number align
     ) {
       // For example "a&b" gives the splitters {"a", "b"}.
       String[] splitters = options.split("&");
       Vector lines = GraphicsHints.wrapText(font, text, width.intValue(), splitters, wholeWords);
       return drawLines(x, y, width, height, lines, align, 0, false);
    }

    private BigDecimal drawLines(
      Number x, Number y, Number width, Number height, Vector lines,
      Number align, Number startpos, boolean underlined
    ) {
          // gy keeps the start position and _gy moves down, so their difference becomes the
          // returned height.
          int gx = x.intValue(), gy = y.intValue(), _gy = gy;
          int alignn = align.intValue();
          int lineHeight = font.getSize();
          // Widths come from the Graphics' own font, which setFont keeps equal to the field font.
          FontMetrics fontMetrics = graphics.getFontMetrics();
          for (int i = 0; i < lines.size(); i++) {
             // Each line moves down one font size before it is drawn, so y is the top of the block
             // and the first baseline sits one font size below it.
             _gy += lineHeight;
             String line = (String)lines.elementAt(i);
             int _gx = gx;
             int stringWidth = fontMetrics.stringWidth(line);
             // 1 centres and 2 right-aligns; other values stay left; for width 100 and a 60-wide
             // line the offset is 20 centred or 40 right-aligned.
             switch (alignn) {
                case 1:
                   _gx += (width.intValue() - stringWidth) / 2;
                   break;
                case 2:
                   _gx += width.intValue() - stringWidth;
             }
             this.drawString(line, _gx, _gy);
             if (underlined) {
                int xshift = 0;
                if (i == 0 && startpos.intValue() != 0) {
                   String s = line.substring(0, (startpos.intValue()));
                   xshift = fontMetrics.stringWidth(s);
                }
                // The underline runs one pixel below the baseline, from x (not the aligned start)
                // to x+width, shifted right on the first line by the width of the first startpos
                // characters.
                graphics.drawLine(x.intValue() + xshift, _gy + 1, x.intValue() + width.intValue(), _gy + 1);
             }
          }
          // Equals lines times font size; three lines at size 12 give 36.
          return new BigDecimal(BigInteger.valueOf(_gy - gy));
    }

    /**
     * Measures the height of text wrapped to the given width.
     * @return number of lines times the font size
     */
    public BigDecimal measureWrappedText(Number x, Number y, Number width,
                                         Number height, String text) {
       Vector lines = GraphicsHints.wrapText(font, text, width.intValue());
       // Uses the same lines-times-size rule as drawLines, so a block can be measured before it is
       // drawn.
       return new BigDecimal(BigInteger.valueOf(lines.size() * font.getSize()));
    }

    public BigDecimal measureWrappedText(Number x, Number y, Number width,
                                         Number height, String text, String options) {
       String[] splitters = options.split("&");
       // wholeWords is false, matching drawWrappedText with options but without that flag.
       Vector lines = GraphicsHints.wrapText(font, text, width.intValue(), splitters, false);
       return new BigDecimal(BigInteger.valueOf(lines.size() * font.getSize()));
    }

    /**
     * Null until setFont; the text methods dereference it without checking.
     */
    private Font font;

    public Font setFont(String str, Number bestSize, Number mode) {
       // loadFont passes mode before bestSize to getFontByLogicName, the reverse of the order
       // taken here.
       this.font = loadFont(str, bestSize.intValue(), mode.intValue());
       // Also set on the Graphics so FontMetrics in drawLines measure the same font the text is
       // drawn with.
       graphics.setFont(this.font);
       return this.font;
    }

    private Font loadFont(String fontNamePath, int bestSize, int mode) {
      return com.melrinia.harver.print.GraphicsEngine.getFontByLogicName(fontNamePath, mode, bestSize);
   }

    public void drawCircle(Number x, Number y, Number r) {
       int gx = x.intValue(), gy = y.intValue();
       int rad = r.intValue();
       // The oval is placed by its bounding box: centre (50,50) with radius 10 gives a 20×20 box
       // at (40,40).
       graphics.drawOval(gx - rad, gy - rad, 2 * rad, 2 * rad);
    }

    public void fillCircle(Number x, Number y, Number r, String colorName) {
       int gx = x.intValue(), gy = y.intValue();
       int rad = r.intValue();
       graphics.setColor(WindowUtils.parseColor(colorName));
       graphics.fillOval(gx - rad, gy - rad, 2 * rad, 2 * rad);
       graphics.setColor(Color.black);
    }

    public BigDecimal measureText(String text) {
       // Measured with the field font, independent of the Graphics' font.
       int value = GraphicsHints.stringWidth(font, text);
       return new BigDecimal(BigInteger.valueOf(value));
    }

   /**
    * Draws text with the current font.
    *
    * @param x          x coordinate of draw position
    * @param y          y coordinate of draw position
    * @param rx         width of the text block
    * @param ry         not used
    * @param text       text to display
    * @param texAlign   text alignment: 1 centered, 2 right, 3 justified, other values left
    * @param singleLine true draws the text as one line, false breaks it into lines of width <code>rx</code>
    */
   public void drawFormattedText(Number x, Number y, Number rx, Number ry, String text, Number texAlign, boolean singleLine) {
      if (text == null || text.isEmpty()) {
         return;
      }

      // Turns the font's style bits into weight and posture attributes so the derived font carries
      // them explicitly; a plain style adds nothing.
      Map map = new HashMap();
      map.put(TextAttribute.FONT, this.font);
      switch (this.font.getStyle()) {
         case Font.BOLD:
            map.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
            break;
         case Font.ITALIC:
            map.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
            break;
         case Font.BOLD + Font.ITALIC:
            map.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
            map.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
            break;
         default:
            break;
      }
      // This local font shadows the field and is used only for this call.
      Font font = Font.getFont(map);


      if (!singleLine) {
         drawParagraphs(x, y, rx, text, texAlign, font);
         return;
      } else {
         TextLayout layout;

         // создаем текст
         layout = new TextLayout(text, font, new FontRenderContext(null, true, true));

         // координаты вывода
         double drawX = x.doubleValue();
         // Here y is the top of the text, so the ascent is added to get the baseline.
         double drawY = y.doubleValue() + layout.getAscent();

         // выравнивание
         switch (texAlign.intValue()) {
            default:
               break;

            case 1:
               drawX += (rx.doubleValue() - layout.getAdvance()) / 2;
               break;

            case 2:
               drawX += rx.doubleValue() - layout.getAdvance();
               break;

            case 3:
               // Justified text stretches the line to exactly rx and keeps drawX at x.
               layout = layout.getJustifiedLayout(rx.floatValue());
               break;
         }
         layout.draw(getGraphics2D(), (float) drawX, (float) drawY);
      }
      return;
   }

   private void drawParagraphs(Number x, Number y, Number rx, String text, Number texAlign, Font font) {
      // Runs of newlines split paragraphs, so blank lines collapse: "a\n\nb" gives {"a", "b"}, and
      // a leading newline yields an empty first entry that is skipped.
      String[] paragraphs = text.split("\n+");
      for (String paragraph : paragraphs) {
         if (paragraph.length() == 0) {    // пропустить пустые строки
            continue;
         }
         // следующий абзац выводится под предыдущим
         y = layoutAndDraw(x, y, rx, new AttributedString(paragraph, font.getAttributes()), texAlign);
      }
   }

   //-- end of rich text

   /**
    * Возвращает текущий объект Graphics
    *
    * @return объект Graphics
    */

    public Graphics getGraphics2() {
       // refreshGraphics replaces this object, so a caller should not hold on to it across pages.
       return graphics;
    }

   /**
    * Функция получения активной области вывода
    *
    * @return текущая Shape
    */
    public Shape getClip() {
       return graphics.getClip();
    }

   /**
    * Установка активной области вывода
    *
    * @param s устанавливаемый объект Shape
    */
    public void setClip(Shape s) {
       graphics.setClip(s);
    }

   /**
    * Функция установки активной области вывода
    *
    * @param x      координта левого угла по x
    * @param y      координта левого угла по y
    * @param width  ширина области
    * @param height высота области
    */
    public void setClip(int x, int y, int width, int height) {
       graphics.setClip(x, y, width, height);
    }

   /**
    * Функция установки текущего цвета рисования
    *
    * @param str строковое представление цвета
    */
    public void setColor(String str) {
       graphics.setColor(WindowUtils.parseColor(str));
    }

   /**
    * Выводит размеченный блок текста.
    *
    * @param x          x coordinate of draw position
    * @param y          y coordinate of draw position
    * @param width      ширина блока
    * @param rtfString  строка с разметкой
    * @param alignStyle стиль выравнивания: 1 по центру, 2 по правому краю, 3 по ширине
    * @return высота выведенного блока; для пустой строки возвращается y
    */

   public BigDecimal measureTextHeight(Number x, Number y, Number width, String rtfString, Number alignStyle) {
      if (rtfString == null || rtfString.isEmpty()) {
         // Built from y's string form, so y's decimal value is kept as written.
         return new BigDecimal(y.toString());
      }

      // The current font is the base that the markup in rtfString modifies.
      HtmlAttributedText htmlAttributedText = new HtmlAttributedText(this.font);
      AttributedString aString = htmlAttributedText.toAttributedString(rtfString);

      // layoutAndDraw both draws the text and returns the final y; subtracting the start y turns
      // that into the block height.
      return layoutAndDraw(x, y, width, aString, alignStyle).subtract(new BigDecimal(y.toString()));
   }

   /**
    * Treats y as the top of the block and returns the y just below the last line. With ascent 10,
    * descent 3 and leading 2, two lines from y=100 have baselines 110 and 125, and 130 is
    * returned.
    */
   private BigDecimal layoutAndDraw(Number x, Number y, Number rx, AttributedString rtfString, Number alignStyle) {
      Graphics2D g = getGraphics2D();

      BigDecimal curY = new BigDecimal(y.toString());                  // вертикальная текущая позиция
      AttributedCharacterIterator iter = rtfString.getIterator();
      // Empty text returns the start y unchanged without creating a measurer.
      if (iter.getBeginIndex() == iter.getEndIndex()) {
         return curY;
      }
      // A word break iterator makes lines end at word boundaries, each no wider than rx.
      LineBreakMeasurer measurer = new LineBreakMeasurer(iter, BreakIterator.getWordInstance(), new FontRenderContext(null, true, true));

      while (measurer.getPosition() < iter.getEndIndex()) {
         TextLayout layout = measurer.nextLayout(rx.floatValue());
         curY = curY.add(new BigDecimal(layout.getAscent()));

         BigDecimal curX = new BigDecimal(x.toString());

         // No default branch, so any other value stays left-aligned at x.
         switch (alignStyle.intValue()) {
            case 1:
               curX = curX.add(new BigDecimal((rx.doubleValue() - layout.getAdvance()) / 2));
               break;
            case 2:
               curX = curX.add(new BigDecimal(rx.doubleValue() - layout.getAdvance()));
               break;
            case 3:
               layout = layout.getJustifiedLayout(rx.floatValue());
               break;
         }
         layout.draw(g, curX.floatValue(), curY.floatValue());            // отобразить блок текста

         // Moves past this line's descent and leading, so the next ascent starts from the correct
         // spacing.
         curY = curY.add(new BigDecimal(layout.getLeading() + layout.getDescent()));            // вычислить позицию следующей строки
      }
      return curY;
   }

   private Graphics2D getGraphics2D() {
      if (graphics instanceof Graphics2D) {
         return (Graphics2D) graphics;
      }
      // Print jobs may hand out a ProxyPrintGraphics wrapper that is not a Graphics2D itself; the
      // wrapped Graphics is used instead.
      if (graphics instanceof ProxyPrintGraphics) {
         ProxyPrintGraphics ppg = (ProxyPrintGraphics) graphics;
         return (Graphics2D) ppg.getGraphics();
      }
      // Returned for any other Graphics, including NullGraphics.
      return null;
   }

   private void drawString(String s, float x, float y) {

      // Graphics2D gets a glyph vector of the field font drawn at fractional positions; any other
      // Graphics falls back to drawString with the coordinates truncated to int.
      if (graphics instanceof Graphics2D) {
         Graphics2D g2d = (Graphics2D) graphics;

         FontRenderContext frc = new FontRenderContext(null, true, true);
         GlyphVector gv = font.createGlyphVector(frc, s);
         g2d.drawGlyphVector(gv, x, y);
      } else {
         graphics.drawString(s, (int) x, (int) y);
      }
   }

   private void drawImageScaled(Number x, Number y, Number width, Number height, Image img) {
      // A new Canvas is passed as the image observer, and the image is scaled to the given width
      // and height.
      graphics.drawImage(img, x.intValue(), y.intValue(),
              width.intValue(), height.intValue(), new Canvas());
   }
}
