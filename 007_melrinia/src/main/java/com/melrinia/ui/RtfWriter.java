/*
 * Writes an RTF document to a stream, turning drawing calls given in points into page-anchored
 * frames, shapes and pictures measured in twips. open writes the header with a three-entry font
 * table and the paper size. Each draw method then appends RTF through the shared static writer.
 * finish closes the document group and close releases the stream. Text calls wrap strings with
 * GraphicsHints using the font last chosen by setFont, write them as absolutely positioned
 * paragraphs through writeParagraph, and return a height equal to font size times line count. The
 * writer, page width and current font are static, so every caller of getInstance shares one
 * document at a time.
 */
package com.melrinia.ui;

import com.melrinia.awtx.WindowUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Creating rtfFile.
 */
public class RtfWriter implements CallbackResult {

    private static final int ALIGN_LEFT = 0;  //выравнивание по левому краю
    private static final int ALIGN_CENTER = 1;  //выравнивание по центру
    private static final int ALIGN_RIGHT = 2; //выравнивание по правому краю
    /**
     * Values for setOrientation; only open reads the orientation, so it must be set before open is
     * called.
     */
    public static final int ORIENTATION_PORTRAIT = 0;
    public static final int ORIENTATION_LANDSCAPE = 1;
    /**
     * A4 paper sides in millimetres, converted to twips by open for \paperw and \paperh.
     */
    private static final int A4_LONG_SIDE_MM = 297;
    private static final int A4_SHORT_SIDE_MM = 210;
    /**
     * Page width in twips for the current orientation, set by open and used by writeParagraph to
     * keep frames inside the page.
     */
    private static int pageWidth;
    private static RtfWriter instance;
    /**
     * Font set by setFont and read by every text, measuring and static wrapText method; it stays
     * null until setFont is first called.
     */
    private static Font currentFont;

    private int orientation;

    /**
     * Stream target of write; it is replaced on each open and closed by close.
     */
    private static BufferedWriter writer;

    /**
     * Maps a lower-case font family name to its index in the font table written by open (0 Arial,
     * 1 Times New Roman, 2 Courier New); fontTag emits nothing for families missing here.
     */
    private HashMap fontFamilyCodes = new HashMap();

    /**
     * The instance is created on the first call and reused afterwards, together with its
     * orientation setting.
     */
    static public RtfWriter getInstance() {
        if (instance == null) {
            instance = new RtfWriter();
        }
        return instance;

    }
    /**
     * Registers the family aliases for each font table entry and starts in portrait orientation.
     */
    private RtfWriter() {

        fontFamilyCodes.put("sansserif", "0");
        fontFamilyCodes.put("arial", "0");
        fontFamilyCodes.put("liberation sans", "0");

        fontFamilyCodes.put("serif", "1");
        fontFamilyCodes.put("times new roman", "1");
        fontFamilyCodes.put("liberation serif", "1");

        fontFamilyCodes.put("monospaced", "2");
        fontFamilyCodes.put("courier new", "2");
        fontFamilyCodes.put("liberation mono", "2");

        orientation = ORIENTATION_PORTRAIT;
    }

    public void openFile(String fileName) throws Exception {

        open(new FileOutputStream(fileName));

    }

    /**
     * Wraps the stream in a Cp1251 writer, matching the \cpg1251 code page declared for every
     * font, so Cyrillic text passes through escapeRtf unchanged and is encoded here. The document
     * group opened by "{\rtf1" stays open until finish.
     */
    public void open(OutputStream out) throws Exception {
        BufferedWriter w;
        OutputStreamWriter ow = new OutputStreamWriter(out, "Cp1251");

        w = new BufferedWriter(ow);
        writer = w;
        int a = A4_SHORT_SIDE_MM;
        int b = A4_LONG_SIDE_MM;

        write("{\\rtf1\\ansi");
        write("\\deff0\n{\\fonttbl\n");
        write("{\\f0\\fnil\\fcharset204\\fprq0\\cpg1251 Arial;}\n");
        write("{\\f1\\fnil\\fcharset204\\fprq0\\cpg1251 Times New Roman;}\n");
        write("{\\f2\\fnil\\fcharset204\\fprq0\\cpg1251 Courier New;}\n");
        write("}\n{\\*\\viewkind1}{\\*\\viewscale100}");
        // With all margins at zero, the \phmrg and \pvmrg frames placed by writeParagraph and
        // writePicture are measured from the paper edge.
        write("\\margl0\\margr0\\margt0\\margb0\n");

        // Landscape swaps the sides, so the paper width becomes 297 mm instead of 210 mm.
        if (orientation == ORIENTATION_LANDSCAPE) {
            write("\\landscape" + orientation);
            int c;
            c = a;
            a = b;
            b = c;
        }

        // Portrait example: 210 mm / 25.4 * 1440 = 11905.5, truncated to 11905 twips; the height
        // becomes 16837.
        pageWidth = mmToTwips(a);
        write("\\paperw" + mmToTwips(a) + "\\paperh" + mmToTwips(b));
    }

    /**
     * Writes a final empty paragraph and the brace that closes the group opened in open, then
     * flushes. The stream stays open until close.
     */
    public void finish() {
        try {
            writer.write("{\\par\\plain\\par\n}}");
            writer.flush();
        }
        catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
    public void newPage() {
        pageBreak();
    }

    /**
     * Emits the page break inside its own group so the \plain reset does not affect later text.
     */
    public void pageBreak() {
        write("{\\par\\plain\\page\\par}\n");
    }

    /**
     * Writes text as a single unwrapped line whose y is taken as the baseline. Null or empty text
     * writes nothing.
     */
    public void drawText(String text, Number xx, Number yy) {
        Vector lines = new Vector();
        lines.addElement(text);
        int yi = yy.intValue();

        LineMetrics tlm;
        FontRenderContext frc = new
                FontRenderContext(null, true, true);

        int ty;
        if (text != null && text.length() > 0) {

            tlm = currentFont.getLineMetrics(text, frc);
            // Moves from baseline to frame top; for example, ascent 9.3 and leading 0.4 round to
            // 10, so y 100 gives a top of 90.
            ty = yi - Math.round(tlm.getLeading()+tlm.getAscent());

            // ширина строки с запасом в 10 пунктов
            int stringWidth = GraphicsHints.stringWidth(currentFont,text);
            // The extra 10 points keep the frame wider than the measured string, so the line is
            // not wrapped again by the reader.
            stringWidth=stringWidth+10;
            writeParagraph(xx,
                    BigInteger.valueOf(ty) ,
                    BigInteger.valueOf(stringWidth),
                    BigInteger.valueOf(0),
                    lines,ALIGN_LEFT);

        }

    }

    /**
     * Emits a line shape from (x1, y1) to (x2, y2), converted from points to twips and anchored to
     * the page, not to the text flow.
     */
    public void drawLine(Number xx1, Number yy1, Number xx2, Number yy2) {
        int x1 = xx1.intValue();
        int x2 = xx2.intValue();

        int y1 = yy1.intValue();
        int y2 = yy2.intValue();

        write("{\\shp");
        write("{\\*\\shpinst");
        write("\\shpleft" + pointsToTwips(x1));
        write("\\shptop" + pointsToTwips(y1));
        write("\\shpright" + pointsToTwips(x2));
        write("\\shpbottom" + pointsToTwips(y2));
        write("\\shpfhdr0\\shpbxpage\\shpbypage\\shpwr3\\shpwrk0\\shpfblwtxt1\\shpz0");
        write("{\\sp{\\sn shapeType}{\\sv 20}}"); //аттрибут "line"
        write("}}\n");

    }

    /**
     * Emits an unfilled rectangle; for example, x 10 and width 50 give \shpleft200 and
     * \shpright1200.
     */
    public void drawRect(Number xx, Number yy, Number wwidth, Number hheight) {
        int x = xx.intValue();
        int y = yy.intValue();
        int width = wwidth.intValue();
        int height = hheight.intValue();


        write("{\\shp");
        write("{\\*\\shpinst");
        write("\\shpleft" + pointsToTwips(x));
        write("\\shptop" + pointsToTwips(y));
        write("\\shpright" + pointsToTwips(x+width));
        write("\\shpbottom" + pointsToTwips(y+height));
        write("\\shpfhdr0\\shpbxpage\\shpbypage\\shpwr3\\shpwrk0\\shpfblwtxt1\\shpz0");
        write("{\\sp{\\sn shapeType}{\\sv 1}}"); //аттрибут "rectangle"
        write("{\\sp{\\sn fFilled}{\\sv 0}}"); //аттрибут "fFilled"
        write("}}\n");

    }

    /**
     * Delegates with the fixed colour string "00FF00", parsed by WindowUtils.parseColor.
     */
    public void fillRect(Number xx, Number yy, Number wwidth, Number hheight) {

        fillRectColored(xx,yy,wwidth,hheight,"00FF00");

    }

    /**
     * Like drawRect but filled, with fill and border in the same colour, and placed behind the
     * document text.
     */
    public void fillRectColored(Number xx, Number yy, Number wwidth, Number hheight,String color) {
        int x = xx.intValue();
        int y = yy.intValue();
        int width = wwidth.intValue();
        int height = hheight.intValue();
        Color cl = WindowUtils.parseColor(color);
        int r = cl.getRed();
        int g = cl.getGreen();
        int b = cl.getBlue();
        // Shape colours are packed with red in the low byte and blue in the high byte; for
        // example, pure blue (0, 0, 255) is written as 16711680.
        int rgb =(b << 16) + (g <<8) + r;

        write("{\\shp");
        write("{\\*\\shpinst");
        write("\\shpleft" + pointsToTwips(x));
        write("\\shptop" + pointsToTwips(y));
        write("\\shpright" + pointsToTwips(x+width));
        write("\\shpbottom" + pointsToTwips(y+height));
        write("\\shpfhdr0\\shpbxpage\\shpbypage\\shpwr3\\shpwrk0\\shpfblwtxt1\\shpz0");
        write("{\\sp{\\sn shapeType}{\\sv 1}}"); //аттрибут "rectangle"
        write("{\\sp{\\sn fFilled}{\\sv 1}}"); //аттрибут "fFilled"
        write("{\\sp{\\sn fillColor}{\\sv " + rgb+ "}}");
        write("{\\sp{\\sn lineColor}{\\sv " + rgb+ "}}");
        write("{\\sp{\\sn fBehindDocument}{\\sv 1}}");
        write("}}\n");



    }

    /**
     * The image's own pixel size is used as its width and height in points.
     */
    public void drawImage(Number с, Number у, Image image) {
        GraphicsHints.prepareImage (image);
        writePicture(с, у, image.getWidth(null),
                image.getHeight(null), image);

    }

    public void drawImage(Number x, Number y, String filename) {
        Image image = ScreenBuilder.loadImage(filename);
        writePicture(x, y, image.getWidth(null),
                image.getHeight(null), image);

    }

    /**
     * The given width and height set the frame and the picture goal size. The picture data stays
     * at the loaded image's resolution.
     */
    public void drawImage(Number x, Number y, String filename,
                          Number width, Number height) {
        Image image = ScreenBuilder.loadImage(filename);
        writePicture(x, y, width, height, image);

    }

    /**
     * Copies the pixels into an RGB BufferedImage, encodes it as PNG and returns the bytes as
     * lower-case hex for an RTF \pngblip group.
     */
    private String imageToHex(Image image) {
        int width = image.getWidth(null);
        int height = image.getHeight(null);
        int[] pixels = new int[width * height];
        PixelGrabber pg = new PixelGrabber(image, 0, 0, width,
                height, pixels, 0, width);
        try {
            // An interrupted grab is only logged, and encoding goes on with whatever pixels were
            // copied.
            pg.grabPixels();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // TYPE_INT_RGB holds no alpha channel, so transparent areas lose their transparency in the
        // PNG.
        BufferedImage bi = new BufferedImage(width,
                height, BufferedImage.TYPE_INT_RGB);
        bi.setRGB(0, 0, width, height, pixels, 0, width);

        ByteArrayOutputStream item = new ByteArrayOutputStream();
        try {
            ImageIO.write(bi, "png", item);
            byte[] bytes = item.toByteArray();
            int rows = 0;
            int n = bytes.length;
            StringBuffer buff = new StringBuffer(n * 2);
            for (int i = 0; i < n; i++) {
                // Masking makes each byte 0..255; a one-digit value such as 0x0a ("a") is padded
                // to "0a".
                String s = Integer.toHexString(bytes[i] & 0xFF);
                if (s.length() != 2) {
                    buff.append('0');
                }
                buff.append(s);
                // перенос строки через каждые 64 байта
                if (++rows == 64) {
                    buff.append('\n');
                    rows = 0;
                }
            }
            return buff.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Left-aligned variant; the alignment code 0 selects \ql in writeParagraph.
     */
    public BigDecimal drawTextBlock( Number xx, Number yy,
                                     Number width, Number height,
                                     String text) {
        return drawTextBlock( xx, yy, width, height, text, new Integer(0) );

    }

    /**
     * печатает заданный текст в прямоугольнике шириной @width
     *
     * @param xx - координата x
     * @param yy - координата y
     * @param width - ширина текстового блока
     * @param height - высота текстового блока
     * @param text - текст для печати
     * @param spaces - выравнивание текста (0 - влево, 1 - по центру, 2 - вправо)
     */
    public BigDecimal drawTextBlock( Number xx, Number yy,
                                     Number width, Number height,
                                     String text, Number spaces) {
        // Null text writes nothing and returns zero. Otherwise the text is wrapped to the width in
        // points and the height from writeParagraph is returned.
        if (text == null) {
            return BigDecimal.ZERO;
        } else {
            Vector lines = wrapText(text, width.intValue());
            return writeParagraph(xx, yy, width, height,
                    lines, spaces.intValue());
        }

    }


    /**
     * Writes the wrapped text with an underline below each line. lineOffset is passed on as the
     * alignment code. The returned height is font size times the number of wrapped lines.
     */
    public BigDecimal drawTextLines( Number xx, Number yy,
                                     Number width, Number height,
                                     String text,
                                     Number lineOffset, Number rightGap) {
        int fontSize = currentFont.getSize();
        Vector lines = wrapText(text, width.intValue());
        writeParagraph(xx, yy, width, height,
                lines, lineOffset.intValue(),
                true, rightGap, true);
        return BigDecimal.valueOf(fontSize*lines.size());
    }

    /**
     * Only width and text affect the result; x, y and height are ignored. The result equals the
     * height drawTextBlock would return for the same text.
     */
    public BigDecimal measureText(Number xx, Number yy,
                                  Number width, Number height,
                                  String text) {
        return measureLines( wrapText(text, width.intValue()) );
    }

    public BigDecimal measureText(Number xx, Number yy,
                                        Number width, Number height,
                                        String text, String какПечатать) {

        // String.split keeps empty tokens between adjacent separators, so "a&&b" yields three
        // entries, unlike the StringTokenizer used by drawTextBlock.
        String[] lineBreaks = какПечатать.split("&");
        Vector lines = wrapText(text, width.intValue(), lineBreaks, true);
        return measureLines(lines);

    }

    /**
     * Passes false for драйвСтрок and alignment code 0.
     */
    public BigDecimal drawTextBlock(Number xx, Number yy,
                                    Number width, Number height,
                                    String text, String какПечатать) {

        return drawTextBlock(xx, yy, width, height, text, false, какПечатать);

    }

    public BigDecimal drawTextBlock(Number xx, Number yy,
                                    Number width, Number height,
                                    String text, boolean драйвСтрок, String какПечатать) {
        return drawTextBlock(xx, yy, width, height, text, драйвСтрок,
                какПечатать, new Integer(0));

    }


    /**
     * Splits какПечатать on "&" into line-break markers for wrapText, writes the result with
     * lineOffset as alignment code, and returns font size times line count.
     */
    public BigDecimal drawTextBlock(Number xx, Number yy,
                                    Number width, Number height,
                                    String text, boolean драйвОбъектов, String какПечатать,
                                    Number lineOffset) {
        int fontSize = currentFont.getSize();
        // StringTokenizer skips empty tokens, so "a&&b" gives only "a" and "b".
        StringTokenizer st = new StringTokenizer(какПечатать, "&");
        Vector v = new Vector();
        String line;
        Vector lines;

        while (st.hasMoreTokens()) {
            line = st.nextToken();
            v.addElement(line);
        }
        String[] lineBreaks = new String[v.size()];
        v.copyInto(lineBreaks);
        lines = wrapText(text,
                width.intValue(),
                lineBreaks,
                драйвОбъектов);
        writeParagraph(xx, yy, width, height,
                lines, lineOffset.intValue());

        return BigDecimal.valueOf(fontSize * lines.size());
    }


    /**
     * Writes lines without further wrapping and returns nothing.
     */
    public void нарисуйСтроки( Number xx, Number yy,
                               Number width, Number height,
                               String строка, Number lineOffset,
                               boolean сОтступомЕсли) {
        if (строка == null) {
            // A null string becomes empty, so writeParagraph still gets one line and writes an
            // empty frame.
            строка = "";
        }
        Vector lines;
        // When сОтступомЕсли is true, the string stays one line and any newline in it is escaped
        // to \'0a. Otherwise each "\n" starts a new line.
        if (сОтступомЕсли) {
            lines = new Vector(
                    Arrays.asList(new String[] {строка})
            );
        } else {
            String [] s = строка.split("\n");
            lines = new Vector(Arrays.asList(s));
        }
        writeParagraph(xx, yy, width, height,
                lines, lineOffset.intValue());
    }
    /**
     * The font is looked up through GraphicsEngine by logical name and becomes the font for all
     * later text and measuring calls.
     */
    public Font setFont(String fontName, Number style, Number size) {
        currentFont = createFont(fontName, style.intValue(), size.intValue());
        return currentFont;

    }
    /**
     * Builds the font, size and style control words for the current font. A family missing from
     * fontFamilyCodes yields an empty string, so the paragraph keeps the \plain defaults.
     */
    private String fontTag() {
        String lowerCaseFamily = currentFont.getFamily().toLowerCase();
        String fCode = (String) fontFamilyCodes.get(lowerCaseFamily);
        if (fCode == null) {
            return "";
        }
        StringBuffer buff = new StringBuffer();
        buff.append("\\f" + fCode);
        // RTF sizes are in half-points, so a 12-point font gives \fs24.
        buff.append("\\fs" + currentFont.getSize() * 2);

        int style = currentFont.getStyle();
        // A plain style adds no control word.
        switch (style) {
            case Font.BOLD:
                buff.append("\\b");
                break;
            case Font.ITALIC:
                buff.append("\\i");
                break;
            case Font.BOLD | Font.ITALIC:
                buff.append("\\b");
                buff.append("\\i");
                break;

        }
        return buff.toString();
    }

    private Font createFont(String familyName, int style, int size) {
        return com.melrinia.harver.print.GraphicsEngine.getFontByLogicName(familyName, style, size);

    }

    /**
     * Static, yet it depends on the font set through setFont on the instance.
     */
    public static Vector wrapText(String строка, int width) {
        return wrapText(currentFont, строка,width);
    }
    

    public static Vector wrapText(Font font,
                                  String строка, int width) {
        return GraphicsHints.wrapText(font, строка, width);
    }


    public static Vector wrapText(String строка, int width,
                                  String[] lineBreaks,
                                  boolean объекты) {
        return wrapText(currentFont, строка, width, lineBreaks, объекты);
    }

    /**
     * Copies the Vector of line-break markers into an array and wraps with the current font.
     */
    public static Vector wrapText(String строка, int width,
                                  Vector lineBreaks,
                                  boolean объекты) {
        String[] lineBreaksArray = new String[lineBreaks.size()];
        lineBreaks.copyInto(lineBreaksArray);
        return wrapText(currentFont, строка, width,
                lineBreaksArray, объекты);

    }

    public static Vector wrapText(Font font,
                                  String строка, int width,
                                  String[] lineBreaks, boolean объекты) {
        return GraphicsHints.wrapText(font, строка, width, lineBreaks, объекты);
    }

    /**
     * Returns zero whatever arguments it gets.
     */
    public BigDecimal emptyHeight(int какойT,
                                  Vector vector, String string,
                                  int i) {
        return BigDecimal.valueOf(0);
    }

    // рисует окружность с центром в x,y и радиусом => высота, ширина = радиус * 2
    public void drawEllipse(Number xx, Number yy, Number rradius) {

        // The bounding box is centred on (cx, cy); for example, centre 100 and radius 20 give left
        // 80 and right 120 points, that is 1600 and 2400 twips.
        int cx = xx.intValue();
        int cy = yy.intValue();
        int radius = rradius.intValue();

        int diameter = radius * 2;

        int x = cx - radius;
        int y = cy - radius;

        write("{\\shp");
        write("{\\*\\shpinst");
        write("\\shpleft" + pointsToTwips(x));
        write("\\shptop" + pointsToTwips(y));
        write("\\shpright" + pointsToTwips(x+diameter));
        write("\\shpbottom" + pointsToTwips(y+diameter));
        write("\\shpfhdr0\\shpbxpage\\shpbypage\\shpwr3\\shpwrk0\\shpfblwtxt1\\shpz0");
        write("{\\sp{\\sn shapeType}{\\sv 3}}"); //аттрибут "ellipse"
        write("{\\sp{\\sn fFilled}{\\sv 0}}"); //аттрибут "fFilled"
        write("}}\n");

    }

    /**
     * Same box as drawEllipse, but filled and placed behind text, with fill and border both in the
     * parsed colour packed as in fillRectColored.
     */
    public void fillEllipse(Number xx, Number yy, Number rradius, String color) {
        Color cl = WindowUtils.parseColor(color);
        int r = cl.getRed();
        int g = cl.getGreen();
        int b = cl.getBlue();
        int rgb =(b << 16) + (g <<8) + r;

        int cx = xx.intValue();
        int cy = yy.intValue();
        int radius = rradius.intValue();

        int diameter = radius * 2;

        int x = cx - radius;
        int y = cy - radius;

        write("{\\shp");
        write("{\\*\\shpinst");
        write("\\shpleft" + pointsToTwips(x));
        write("\\shptop" + pointsToTwips(y));
        write("\\shpright" + pointsToTwips(x+diameter));
        write("\\shpbottom" + pointsToTwips(y+diameter));
        write("\\shpfhdr0\\shpbxpage\\shpbypage\\shpwr3\\shpwrk0\\shpfblwtxt1\\shpz0");
        write("{\\sp{\\sn shapeType}{\\sv 3}}"); //аттрибут "ellipse"
        write("{\\sp{\\sn fFilled}{\\sv 1}}"); //аттрибут "fFilled"
        write("{\\sp{\\sn fillColor}{\\sv " + rgb+ "}}");
        write("{\\sp{\\sn lineColor}{\\sv " + rgb+ "}}");
        write("{\\sp{\\sn fBehindDocument}{\\sv 1}}");
        write("}}\n");

    }

    // 1 дюйм = 25.4 мм = 1440 twips
    private static int mmToTwips(double mm) {
        // One millimetre is 1440 / 25.4 twips; 297 mm gives 16837.8, and intValue truncates it to
        // 16837.
        BigDecimal decimal = new BigDecimal(mm / 25.4 * 1440D);
        return decimal.intValue();
    }

    /**
     * One point is 20 twips, so 12 points give 240.
     */
    private static int pointsToTwips(int points) {
        BigDecimal decimal = BigDecimal.valueOf (points * 20);
        return decimal.intValue();
    }

    /**
     * Returns font size in points times line count, for example 10 * 3 = 30, or zero for no lines.
     * This matches the height writeParagraph returns.
     */
    private BigDecimal measureLines(Vector lines) {
        if (lines.size() == 0) {
            return BigDecimal.ZERO;
        } else {

            int twipsHeight = currentFont.getSize();
            return BigDecimal.valueOf(twipsHeight*lines.size());
        }

    }

    /**
     * Escapes text, uses no right gap and draws no underlines.
     */
    private BigDecimal writeParagraph(Number x, Number y, Number width,
                                   Number height, Vector lines,
                                   int lineOffset) {
        return writeParagraph(x, y, width, height, lines,
                lineOffset, true, Integer.valueOf(0), false);
    }

    /**
     * Writes the lines as one absolutely positioned paragraph frame. Coordinates arrive in points
     * and are written in twips. lineOffset is used as the alignment code. It returns font size
     * times line count in points, and zero for an empty vector.
     */
    private BigDecimal writeParagraph(Number x, Number y, Number width,
                                   Number height, Vector lines,
                                   int lineOffset, boolean escape,
                                   Number rightGap, boolean drawLines) {
        //если на вход пришёл пустой вектор строк, то просто ничего не печатаем:
        if (lines.size() == 0) return BigDecimal.ZERO;

        write("{\\pard\\plain");

        int xTwips = pointsToTwips(x.intValue());
        int yTwips = pointsToTwips(y.intValue());
        int wTwips = pointsToTwips(width.intValue());
        int hTwips = pointsToTwips(height.intValue());
        // Narrows the frame so it does not pass the page edge; for example, x 10000 and width 4000
        // twips on an 11905-twip page leave a width of 1905.
        if (wTwips + xTwips > pageWidth) {
            wTwips = pageWidth - xTwips;
        }
        // Codes other than 0, 1 and 2 fall back to left alignment.
        switch (lineOffset) {
            case ALIGN_LEFT : write("\\ql");break;
            case ALIGN_CENTER : write("\\qc"); break;
            case ALIGN_RIGHT : write("\\qr"); break;
            default: write("\\ql");
        }

        LineMetrics lm;

        FontRenderContext frc = new FontRenderContext(null, true, true);
        int descr;

        //выбор межстрочного отступа:
        write("\\sl" + (-1 * pointsToTwips(currentFont.getSize())));
        // A negative \sl written just above gives exact line spacing equal to the font size. The
        // space before the paragraph is the font descent measured on "yY", rounded and converted
        // to twips.
        lm = currentFont.getLineMetrics("yY", frc);
        int h;
        descr = Math.round(lm.getDescent());
        h = pointsToTwips(descr);
        write("\\sb" + h ); // отступ перед абзацем

        //привязка к странице:
        write("\\phmrg\\pvmrg");
        //положение и размер рамки:
        write("\\posx" + xTwips);
        write("\\posy" + yTwips);
        write("\\absw" + wTwips);
        write("\\absh" + hTwips);
        //настройки параграфа:
        write("\\dxfrtext0\\dfrmtxtx0\\dfrmtxty0");

        // The font tag opens an inner group that is closed just before \par, so font settings stay
        // local to this paragraph.
        write("{" + fontTag());
        int endYn = 0;

        for (int j = 0; j < lines.size(); j++) {
            String sd = (String) lines.elementAt(j);
            // Escaping runs before the double-space encoding, so the backslashes added for
            // non-breaking spaces are not escaped again.
            sd = encodeDoubleSpaces(escape ? escapeRtf(sd) : sd);
            write(" " + sd);
            // A line break is written only between lines and never after an empty one, so an empty
            // line merges with the next line.
            if (j != lines.size() - 1 && !sd.equals("")) {
                write("\\line");
            }
            if (j == 0) {
                // Set on the first pass only, and only reached when the vector is non-empty.
                endYn = y.intValue() + currentFont.getSize() * lines.size();
            }
        }
        write("}\\par}\n");

        // Each underline sits one point below the bottom of its line and reaches the right edge of
        // the frame width given by the caller.
        if (drawLines) {
            int strHeight = currentFont.getSize();
            int countLines = lines.size();
            for (int i = 1; i < countLines+1; i ++) {
                int lineO = 0;
                //первая линия начинается после заданного числа символов первой строки
                if ((i == 1) && (rightGap.intValue() != 0)) {
                    String textLine = (String)lines.elementAt(0);
                    // rightGap must not exceed the first line's length, otherwise substring
                    // throws. The underline of the first line then starts after that many
                    // characters.
                    String brD = textLine.substring(0, rightGap.intValue());
                    //получаем ширину участка
                    lineO = GraphicsHints.stringWidth(currentFont, brD);
                }
                drawLine(new Integer(x.intValue()+lineO),
                        new Integer(y.intValue() + strHeight*i+1),
                new Integer(x.intValue()+width.intValue()),
                        new Integer(y.intValue() + strHeight*i+1));
            }
        }
        return BigDecimal.valueOf(endYn - y.intValue());
    }

    /**
     * Tabs become five spaces. Quote, backslash, braces and control characters become \'hh hex
     * escapes; for example, "{" is written as \'7b. Any other character, non-ASCII included, is
     * kept as it is.
     */
    public String escapeRtf(String text) {
        if (text == null) return "";
        StringBuilder s = new StringBuilder();
        int strlen = text.length();
        for (int i = 0; i < strlen; i++) {
            char ch = text.charAt(i);
            if (ch == '\t') {
                s.append("     ");
            } else if (ch == '\'' || ch == '\\' || ch == '{' || ch == '}' || ch < 32) {
                // служебные и управляющие символы записываются как \'hh
                String a = Integer.toHexString(ch);
                a = a.toLowerCase();
                int l = a.length();
                if (l > 2) {
                    a = a.substring(l - 2);
                } else if (l < 2) {
                    // A one-digit control code gets a leading zero; for example, a newline (10)
                    // is written as "\'0a".
                    a = "0" + a;
                }
                s.append("\\'").append(a);
            } else {
                s.append(ch);
            }
        }
        return s.toString();
    }

    /**
     * Takes effect at the next open, since only the header uses it.
     */
    public void setOrientation(int aOrientation) {
        this.orientation = aOrientation;
    }

    /**
     * IO errors are printed and rethrown unchecked, so a failed write stops the drawing call that
     * made it.
     */
    public static void write(String Xstr) {
        try {
            writer.write(Xstr );
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * In the regex replacement each "\\\\" yields one backslash, so every pair of spaces becomes
     * \~\~, two non-breaking spaces; three spaces become \~\~ followed by one space.
     */
    private static String encodeDoubleSpaces(String str) {
        return str.replaceAll("  ", "\\\\~\\\\~");
    }

    /**
     * The null check allows close to be called before any open.
     */
    public void close() {
        try {
            if (writer!=null) writer.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Strips HTML from the text and writes the result unescaped as one paragraph line, so control
     * words left in it reach the RTF as they are. rightGap is passed as the alignment code.
     */
    public BigDecimal drawFormattedText(Number x, Number y, Number width, String text,
                                         Number rightGap) {
        if (text == null || text.isEmpty()) {
            // For empty text nothing is written and the returned height is zero.
            return BigDecimal.ZERO;
        } else {

            HtmlStripper hs = new HtmlStripper(this);
            String str = hs.stripHtml(text);
            Vector lines = new Vector();
            lines.addElement(str);
            writeParagraph(x, y, width, BigDecimal.valueOf(0), lines, rightGap.intValue(),
                    false, new Integer(0), false);
            // The height is computed from the stripped text wrapped at the given width, although
            // the paragraph itself was written as one line.
            int countLines = RtfWriter.wrapText(str, width.intValue()).size();
            int strHeight = currentFont.getSize();

            return BigDecimal.valueOf(strHeight*countLines);
        }
    }

    /**
     * Returns the width of the string in the current font, or zero for null.
     */
    public BigDecimal textWidth(String s) {
        int w;
        if (s == null) w=0;
        else w=GraphicsHints.stringWidth(currentFont, s);
        return BigDecimal.valueOf(w);
    }

    /**
     * Writes the image as a PNG picture inside a frame positioned in twips. A width or height of
     * -1, the AWT value for a size not yet known, writes nothing.
     */
    private void writePicture(Number xx,
                              Number yy, Number wwidth, Number hheight, Image image) {

        int x = xx.intValue();
        int y = yy.intValue();
        int width = wwidth.intValue();
        int height = hheight.intValue();

        if ( (width == -1) || (height == -1)) {
            return;
        }
        write("{\\par\\plain");

        //привязка к странице:
        write("\\phmrg\\pvmrg");
        //положение и размер рамки:
        write("\\posx" + pointsToTwips(x));
        write("\\posy" + pointsToTwips(y));
        write("\\absw" + pointsToTwips(width));
        write("\\absh" + pointsToTwips(height));

        //настройки параграфа:
        write("\\dxfrtext0\\dfrmtxtx0\\dfrmtxty0");
        write("{\\pict\\pngblip");
        write("\\picscalex100\\picscaley100");
        write("\\piccropl0\\piccropr0\\piccropt0\\piccropb0");
        // \picw and \pich take the size values unconverted, while the goal sizes below set the
        // displayed size in twips.
        write("\\picw" + width + "\\pich" + height + "");
        write("\\picwgoal" + pointsToTwips(width) + "" + "\\pichgoal" + pointsToTwips(height) + "");
        write("\\wmetafile8");
        write("\n");
        // The hex data is split into lines of 128 characters, 64 bytes each, by imageToHex.
        write(imageToHex(image));
        write("}");
        write("\\par}\n");

    }
}
