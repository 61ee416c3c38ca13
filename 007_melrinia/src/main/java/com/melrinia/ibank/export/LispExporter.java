/*
 * Turns filled JasperReports pages into the source of a LISP program that redraws them.
 * exportReport prepares the context, input and output, then writeLispReport writes a module header
 * and walks each input item and the pages in its range. Each element is sent to a writer for
 * lines, rectangles, images, text or frames, and frames recurse back through exportElements. Every
 * drawing command is built from a MessageFormat pattern and appended to the shared lispWriter
 * buffer, with coordinates shifted by the current frame offset. The buffer is copied to the
 * exporter's writer only after the closing parentheses are written.
 */
package com.melrinia.ibank.export;

import com.melrinia.ui.Base64Encoder;

import java.awt.Color;
import java.awt.geom.Dimension2D;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRAbstractExporter;
import net.sf.jasperreports.engine.JRAbstractExporter.PageRange;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRLineBox;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintImage;
import net.sf.jasperreports.engine.JRPrintLine;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintRectangle;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.Renderable;
import net.sf.jasperreports.engine.base.JRBoxPen;
import net.sf.jasperreports.engine.type.LineDirectionEnum;
import net.sf.jasperreports.engine.util.FileBufferedWriter;
import net.sf.jasperreports.export.ExportInterruptedException;
import net.sf.jasperreports.export.ExporterInputItem;
import net.sf.jasperreports.export.ReportExportConfiguration;
import net.sf.jasperreports.export.SimpleExporterConfiguration;
import net.sf.jasperreports.export.WriterExporterOutput;
import net.sf.jasperreports.export.parameters.ParametersWriterExporterOutput;

/**
 * Экспортер JasperReports, формирующий отчет в виде программы на LISP.
 *
 * <p>
 * Программа объявляет модуль {@link #MODULE_NAME} с функцией
 * {@link #PRINT_NAME}, в которой каждая страница отчета выводится набором
 * команд рисования: шрифт ({@link #FONT_FORMAT}), текст
 * ({@link #TEXTBOX_FORMAT} или {@link #HTMLBOX_FORMAT} для html разметки),
 * линии и рамки ({@link #LINE_FORMAT}), прямоугольники ({@link #RECT_FORMAT}),
 * фон ({@link #FILL_RECT_FORMAT}) и изображения ({@link #DRAW_IMAGE_FORMAT}).
 * Страницы разделяются командой {@code (new-page)}.
 *
 * <p>
 * Изображения со свойством {@link #STAMP_PROPERTY} не выводятся.
 */
public class LispExporter extends JRAbstractExporter
{
    /**
     * Prefix for this exporter's property keys, also returned by getExporterPropertiesPrefix so
     * that configuration lookups use it.
     */
    private static final String PROPERTIES_PREFIX =
        "net.sf.jasperreports.export.lisp.";

    private static final String MODULE_NAME =
        "jasper";

    private static final String PRINT_NAME =
        "print";
    
    public static final String STAMP_PROPERTY =
        "net.sf.jasperreports.export.mmbank.stamp";

    public static final String MODULE_NAME_PROPERTY =
        PROPERTIES_PREFIX + "module.name";

    public static final String FIRMWARE_PATH_PROPERTY =
        PROPERTIES_PREFIX + "firmware.path";

    /**
     * Key returned by getExporterKey.
     */
    public static final String EXPORTER_KEY =
        "net.sf.jasperreports.lisp";

    /**
     * Holds the whole generated program during one export: writeLispReport creates it, the export
     * methods append to it, and at the end it is copied to the output and disposed.
     */
    private FileBufferedWriter lispWriter;

    /**
     * Arguments are x, y, width, line height, quoted text, horizontal alignment code and a boolean
     * flag; the "#" number pattern prints integers with no grouping separators or fraction digits.
     */
    private static final String TEXTBOX_FORMAT =
        "(jrtextbox {0, number, #} {1, number, #} {2, number, #} {3, number, #} {4} {5} {6})\n";

    /**
     * Arguments are x, y, width, the quoted line with its b/i/u tags and the alignment code;
     * unlike the plain text box it has no height argument.
     */
    private static final String HTMLBOX_FORMAT =
        "(htmlbox {0, number, #} {1, number, #} {2, number, #} {3} {4})\n";

    private static final String LINE_FORMAT =
        "(line {0, number, #} {1, number, #} {2, number, #} {3, number, #})\n";

    /**
     * Arguments are the quoted font name, the style bitmask from fontStyle and the font size
     * truncated to an int.
     */
    private static final String FONT_FORMAT =
        "(font {0} {1} {2})\n";
    
    /**
     * Arguments are x, y, the Base64 image data between quotes, width and height.
     */
    private static final String DRAW_IMAGE_FORMAT =
        "(draw-image-from-string {0, number, #} {1, number, #} \"{2}\" {3, number, #} {4, number, #})\n";

    private static final String RECT_FORMAT =
        "(rect {0, number, #} {1, number, #} {2, number, #} {3, number, #})\n";

    /**
     * Compared with pen widths through Float.equals in exportBox, so only a Float zero counts as
     * no line.
     */
    private static final Float ZERO_WIDTH =
        Float.valueOf(0f);

    /**
     * The color is passed as one quoted "red,green,blue" string, e.g. "255,0,0" for pure red.
     */
    private static final String FILL_RECT_FORMAT =
        "(fill-rect {0, number, #} {1, number, #} {2, number, #} {3, number, #} \"{4},{5},{6}\")\n";

    /**
     * Creates a LISP exporter using the default JasperReports context.
     */
    public LispExporter()
    {
        this(DefaultJasperReportsContext.getInstance());
    }
    
    /**
     * Creates a LISP exporter.
     * 
     * @param context the JasperReports context to use
     */
    public LispExporter(JasperReportsContext context)
    {
        super(context);
        
        exporterContext = new ExporterContext(this);
    }

    @Override
    public void exportReport() throws JRException
    {
        // initExport needs the context and the input, and ensureOutput reads the current print, so
        // it runs after initExport.
        ensureJasperReportsContext();
        ensureInput();
        
        initExport();
        
        ensureOutput();

        try
        {
            writeLispReport();
        }
        catch (IOException e)
        {
            // Writer failures are rethrown as JRException carrying the report name.
            throw new JRException(
                "Error writing to writer : " + jasperPrint.getName(), e);
        }
        finally
        {
            ((WriterExporterOutput)getExporterOutput()).close();

            resetExportContext();
        }
    }

    /**
     * Собирает в {@link #lispWriter} исходный код программы генерации документа.
     */
    private void writeLispReport()
        throws JRException, IOException
    {
        // A fresh buffer for each export; the real output is not touched until the program is
        // complete.
        lispWriter = new FileBufferedWriter();
        
        lispWriter.write("(module \""+MODULE_NAME+"\"\n");
        lispWriter.write("(import-module \"common\")\n");
        lispWriter.write("(import-module \"print\")\n");
        lispWriter.write("(import-module \"print-ext\")\n");
        lispWriter.write("(import-module \"thesaurus\")\n");
        lispWriter.write("(import-module \"common_utils\")\n");
        
        // Every drawing command sits in one function body: "(\nprogn" opens a sequence that the
        // "))" after the page loop closes along with the defun, and the last ")" closes the
        // module.
        lispWriter.write("(defun " + PRINT_NAME + "(data)\n");
        lispWriter.write("(\nprogn");
        
        List items = exporterInput.getItems();
        for (int j = 0; j < items.size(); j++)
        {
            // Selecting the item loads its print into jasperPrint and sets its page range, so both
            // are read only after this call.
            setCurrentExporterInputItem((ExporterInputItem)items.get(j));

            List pages = jasperPrint.getPages();
            if (pages != null && pages.size() > 0)
            {
                // With no range configured, or a missing bound, the whole print is used: for 5
                // pages, indexes 0 to 4.
                PageRange pageRange = getPageRange();
                int startPageIndex =
                    (pageRange == null || pageRange.getStartPageIndex() == null)
                    ? 0
                    : pageRange.getStartPageIndex();
                int endPageIndex =
                    (pageRange == null || pageRange.getEndPageIndex() == null)
                    ? pages.size() - 1
                    : pageRange.getEndPageIndex();
                for (int i = startPageIndex; i <= endPageIndex; i++)
                {
                    lispWriter.write("\n");
                    // Checks and clears the thread's interrupt flag once per page and aborts with
                    // ExportInterruptedException; exportReport's finally block still closes the
                    // output.
                    if (Thread.interrupted())
                    {
                        throw new ExportInterruptedException();
                    }
                
                    JRPrintPage page = (JRPrintPage)pages.get(i);
                
                    // Only the final page of the final item skips the trailing (new-page), so no
                    // empty page follows the report.
                    boolean isLastPage = 
                            (
                                    (j==items.size()-1)
                                    && (i==endPageIndex)
                            );
                    exportPage(page, isLastPage);
                }                
            }
        }

        lispWriter.write("))\n");
        lispWriter.write(")\n");

        // The buffer is closed before writeData copies it; the BufferedWriter is flushed but not
        // closed, since exportReport closes the exporter output.
        lispWriter.close();

        Writer writer =
            new BufferedWriter(
                ((WriterExporterOutput)exporterOutput).getWriter());

        lispWriter.writeData(writer);

        writer.flush();
        
        lispWriter.dispose();
    }

    /**
     * Page elements come first, then the page separator.
     */
    private void exportPage(JRPrintPage page, boolean isLastPage)
        throws JRException, IOException
    {
        exportElements(page.getElements());
        
        if (!isLastPage)
        {
            lispWriter.write("(new-page)\n");
        }
    }
    
    //Рекурсивная функция отрисовки элементов страницы/фрейма
    private void exportElements(Collection elements)
        throws JRException, IOException
    {
        // A null collection draws nothing.
        if (elements!=null)
        {
            for(Iterator elementsIt = elements.iterator(); elementsIt.hasNext();)
            {
                JRPrintElement element = (JRPrintElement)elementsIt.next();
        
                // Elements rejected by the configured filter are skipped; for a frame this also
                // skips all of its children.
                if (
                    filter == null
                    || filter.isToExport(element)
                )
                {
                    // Lines, rectangles and images are matched here, and text or frames in the
                    // second chain below, so each element reaches at most one writer.
                    if (element instanceof JRPrintLine)
                    {
                        exportLine((JRPrintLine)element);
                    }
                    else if (element instanceof JRPrintRectangle)
                    {
                        JRPrintRectangle rec = (JRPrintRectangle)element;
                        exportRectangle(rec);
                    }
                    else if (element instanceof JRPrintImage)
                    {
                        JRPrintImage img = (JRPrintImage)element;
                        exportImage(img);
                    }
                    if (element instanceof JRPrintText)
                    {
                        exportText((JRPrintText)element);
                    }
                    else if (element instanceof JRPrintFrame)
                    {
                        exportFrame((JRPrintFrame)element);
                    }
                }
            }
        }
    }
    
    /**
     * Writes, in this order, a font command, the background fill, the border lines and then the
     * text commands, so the text follows the font it uses.
     */
    private void exportText(JRPrintText text)
        throws IOException
    {
        lispWriter.write(
            MessageFormat.format(
                FONT_FORMAT,
                new Object[]{
                    quoteString(text.getFontName()),
                    fontStyle(text),
                    (int)text.getFontsize()
                }
            )
        );
        
        final JRLineBox box = text.getLineBox();

        // The border uses the element's full bounds, while exportHtmlText and exportPlainText
        // compute an inner area inside the paddings.
        final int x = text.getX() + getOffsetX();
        final int y = text.getY() + getOffsetY();
        final int width = text.getWidth();
        final int height = text.getHeight();
        
        exportBackground(text);

        exportBox(x, y, width, height, box);
        
        // Only the exact markup "html" takes the tagged path; null or any other markup is written
        // as plain lines.
        if ("html".equals(text.getMarkup()))
        {
            exportHtmlText(text);
        }
        else
        {
            exportPlainText(text);
        }
    }

    /**
     * Writes one htmlbox per split line and stacks them by measured height, because the htmlbox
     * command has no height argument.
     */
    private void exportHtmlText(JRPrintText text)
        throws IOException
    {
        JRLineBox box = text.getLineBox();
        
        // Example: x 10, offset 0, left padding 2, right padding 3 and width 100 put the text at
        // 12 with width 95.
        int x = text.getX() + getOffsetX() 
            + box.getLeftPadding().intValue();
        int y = text.getY() + getOffsetY()
            + box.getTopPadding().intValue()
            + verticalTextOffset(text);

        int width = text.getWidth()
            - box.getRightPadding().intValue()
            - box.getLeftPadding().intValue();

        List lines = FormattedTextSplitter.splitLines(text);
        
        int valign = 
            horizontalTextAlignCode(text);
        
        int ly = y;
        
        // The element's bold, italic and underline flags are applied to every line as nested tags
        // with bold innermost; empty lines stay untagged.
        boolean htmlb = text.isBold(),
            htmli = text.isItalic(),
            htmlu = text.isUnderline();
        // Saved so the element's text can be restored after each line has been measured.
        String fullText = text.getOriginalText();
        
        for (Object line : lines)
        {
            String l = (String)line;
            
            if (!l.isEmpty())
            {
                if (htmlb)
                {
                    l = "<b>" + l + "</b>";
                }
                
                if (htmli)
                {
                    l = "<i>" + l + "</i>";
                }
                
                if (htmlu)
                {
                    l = "<u>" + l + "</u>";
                }
            }
            
            lispWriter.write(
                MessageFormat.format(
                    HTMLBOX_FORMAT,
                    new Object[]{
                        x,
                        ly,
                        width,
                        quoteString(l),
                        valign
                    }
                )
            );
            
            // высота строки измеряется по тексту с добавленными тегами
            text.setText(l);
            // ly advances by the measured height plus 3, truncated to an int: a height of 12.5
            // gives 15.5, so ly grows by 15.
            float textHeight = 
                PrintTextUtils.measureText(getJasperReportsContext(),
                    text, 
                    1073741823,
                    true
                )
                .getTextHeight();
            ly = (int)(ly + (textHeight + 3f));
        }
        // Restores the text that the loop replaced with each tagged line for measuring.
        text.setText(fullText);
    }
    private void exportPlainText(JRPrintText text)
        throws IOException
    {
        // Never empty: a null text becomes one line and split with limit -1 returns at least one
        // element, so the division below cannot be by zero.
        List lines = splitTextLines(text);
        
        final JRLineBox box = text.getLineBox();
        
        final int x = text.getX() + getOffsetX() 
            + box.getLeftPadding().intValue();
        final int y = text.getY() + getOffsetY()
            + box.getTopPadding().intValue()
            + verticalTextOffset(text);
        
        final int width = text.getWidth()
            - box.getRightPadding().intValue()
            - box.getLeftPadding().intValue();
        
        // Each line gets an equal share of the element's text height: a text height of 30 over 3
        // lines gives 10, so rows sit at y, y+10 and y+20.
        final int lineHeight = 
            (int)(text.getTextHeight() / lines.size());

        int ly = y;

        int valign = horizontalTextAlignCode(text);
        
        for (Object line : lines)
        {
            lispWriter.write(
                MessageFormat.format(
                    TEXTBOX_FORMAT,
                    new Object[]{
                        x,
                        ly,
                        width,
                        lineHeight,
                        quoteString((String)line),
                        valign,
                        true
                    }
                )
            );
            ly += lineHeight;
        }
    }

    /**
     * Splits first at the layout's line break offsets and then at explicit newlines; limit -1
     * keeps trailing empty strings, so "a\n" becomes "a" and "". A null text becomes the single
     * line "null".
     */
    private List splitTextLines(JRPrintText text)
    {
        String par = text.getFullText();

        if (par == null)
        {
            return Collections.singletonList("null");
        }
        
        List parts = splitAtOffsets(par, text.getLineBreakOffsets());

        List lines = new ArrayList();
        for (Object part : parts)
        {
            lines.addAll(Arrays.asList(((String)part).split("\n", -1)));
        }
        return lines;
    }

    /**
     * Each offset counts from the end of the previous part, not from the start of the text:
     * "abcdef" with offsets {2,3} gives "ab", "cde" and "f". With no offsets the text stays one
     * part.
     */
    private List splitAtOffsets(String par, short[] offsets)
    {
        if (offsets == null || offsets.length == 0)
        {
            return Collections.singletonList(par);
        }

        List parts = new ArrayList();

        for (short offset: offsets)
        {
            String part = par.substring(0, offset);
            par = par.substring(offset);
            parts.add(part);
        }
        parts.add(par);

        return parts;
    }
    
    /**
     * Endpoints are inclusive, so width and height are reduced by one: x 10, y 20, width 5, height
     * 3 give (10,20)-(14,22) for a top-down line and (10,22)-(14,20) otherwise.
     */
    public void exportLine(JRPrintLine line)
        throws IOException
    {
        final int width = line.getWidth();
        final int height = line.getHeight();

        int x1 = line.getX() + getOffsetX();
        int y1;
        int x2 = x1;
        final int y2;
        if (line.getDirectionValue() == LineDirectionEnum.TOP_DOWN)
        {
            y1 = line.getY() + getOffsetY();
            y2 = line.getY() + getOffsetY() + height - 1;
        }
        else
        {
            y1 = line.getY() + getOffsetY() + height - 1;
            y2 = line.getY() + getOffsetY();
        }
        x2 += width - 1;

        lispWriter.write(
            MessageFormat.format(
                LINE_FORMAT,
                new Object[]{
                    x1,
                    y1,
                    x2,
                    y2
                }
            )
        );
    }
    
    /**
     * setFrameElementsOffset moves the offset so that children, whose coordinates are relative to
     * the frame, land at page positions; it is restored before exportBox, so the frame's own
     * border uses the outer offset and is drawn after the children.
     */
    public void exportFrame(JRPrintFrame frame)
        throws IOException, JRException
    {
        setFrameElementsOffset(frame, false);
        
        exportElements(frame.getElements());
        
        restoreElementOffsets();
        
        exportBox(
            frame.getX() + getOffsetX(), 
            frame.getY() + getOffsetY(), 
            frame.getWidth(), 
            frame.getHeight(), 
            frame.getLineBox()
        );
    }
    
    private void exportImage(JRPrintImage image)
        throws IOException, JRException
    {
        // Boolean.valueOf gives true only for the text "true" in any letter case; a missing
        // property keeps the image.
        Boolean stamp = Boolean.valueOf(
            image.getPropertiesMap().getProperty(STAMP_PROPERTY)
        );
        
        if (stamp || image.getRenderable() == null)
        {
            return;
        }
        
        // scaleImage writes the fitted bounds into the element itself, so the original bounds are
        // saved here and put back right after the scaled values are read.
        final int ox = image.getX(), oy = image.getY(), ow = image.getWidth(), oh = image.getHeight();
        JRPrintImage mimage = scaleImage(image);
        JRLineBox box = mimage.getLineBox();
        final int x = mimage.getX() + getOffsetX();
        final int y = mimage.getY() + getOffsetY();
        final int width = mimage.getWidth();
        final int height = mimage.getHeight();
        image.setX(ox);
        image.setY(oy);
        image.setWidth(ow);
        image.setHeight(oh);
        
        // The border follows the scaled image bounds, not the element's full area.
        exportBox(x, y, width, height, box);
        
        Renderable renderer = mimage.getRenderable();
        
        // The image bytes are fetched with the default context, not this exporter's context.
        byte[] arr = renderer.getImageData(DefaultJasperReportsContext.getInstance());
        
        // The encoded string goes between quotes in the pattern without passing through
        // quoteString.
        String str = Base64Encoder.encode(arr);
        
        lispWriter.write(
            MessageFormat.format(
                DRAW_IMAGE_FORMAT,
                new Object[] {x, y, str, width, height}
            )
        );
    }
    
    /**
     * Fits the renderer's natural size into the element box according to the scale mode and
     * alignment, writes the new position and size into the element and returns the same object; if
     * the natural size is unknown the element is returned unchanged.
     */
    private JRPrintImage scaleImage(JRPrintImage image) throws JRException
    {
        Renderable renderer = image.getRenderable();
        Dimension2D dim = renderer.getDimension(jasperReportsContext);
            
        if (dim == null)
        {
            return image;
        }
        
        // Percentage scale factors, where 100 means natural size; the sizes below are computed
        // from iw only.
        double iw = 100;
        double ih = 100;
        
        float h_align = horizontalAlignFactor(image);
        float v_align = verticalAlignFactor(image);
        
        int nw = (int) dim.getWidth();
        int nh = (int) dim.getHeight();
        
        int th = 0;
        int tw = 0;

        int ww = image.getWidth();
        int wh = image.getHeight();

        switch(image.getScaleImageValue())
        {
            // The offset is the free space times the alignment factor, and the size is capped at
            // the box: a 100x50 box holding a 60x30 image, centered and middle, gives offset 20,10
            // and size 60x30.
            case CLIP:
            {
                th = (int)(v_align * (image.getHeight() - nh));
                tw = (int)(h_align * (image.getWidth() - nw));
                ww = Math.min(nw, image.getWidth());
                wh = Math.min(nh, image.getHeight());
            } break;
            // The element keeps its own position, width and height.
            case FILL_FRAME:
            case REAL_SIZE:
            {
                // use default
            } break;
            // Scales to the box height while keeping the aspect ratio: height 50 and a 20x25 image
            // give 200 percent, so 40x50.
            case REAL_HEIGHT:
            {
                iw = (image.getHeight() * 100.0 / nh);
                ww = (int)(nw * iw / 100);
                wh = (int)(nh * iw / 100);
                th = (int)(v_align * (image.getHeight() - wh));
                tw = (int)(h_align * (image.getWidth() - ww));
            } break;
            // Takes the smaller ratio so the image fits both ways: a 100x50 box and a 200x200
            // image give rh 25 and rw 50, so 25 percent, 50x50, and 25 offset when centered.
            default:
            {
                double rh = (image.getHeight() * 100.0 / nh);
                double rw = (image.getWidth() * 100.0 / nw);
            
                if (rh > rw)
                {
                    ih = iw = rw;
                }
                else
                {
                    ih = iw = rh;
                }
                ww = (int)(nw * iw / 100);
                wh = (int)(nh * iw / 100);
                th = (int)(v_align * (image.getHeight() - wh));
                tw = (int)(h_align * (image.getWidth() - ww));
            }
        }
        // Negative offsets, which occur when the image is larger than the box, are clamped to 0 so
        // it starts at the box edge.
        image.setX(image.getX() + (tw > 0 ? tw : 0));
        image.setY(image.getY() + (th > 0 ? th : 0));
        image.setWidth(ww);
        image.setHeight(wh);
        return image;
    }
    
    /**
     * Share of the free horizontal space placed left of the image: 0 for left, 0.5 for center, 1
     * for right, 0 for anything else.
     */
    private float horizontalAlignFactor(JRPrintImage img)
    {
        switch (img.getHorizontalImageAlign())
        {
            case LEFT:
            {
                return 0.f;
            }
            case CENTER:
            {
                return 0.5f;
            }
            case RIGHT:
            {
                return 1.f;
            }
            default:
            {
                return 0.f;
            }
        }
    }
    
    /**
     * Share of the free vertical space placed above the image: 0 for top, 0.5 for middle, 1 for
     * bottom, 0 for anything else.
     */
    private float verticalAlignFactor(JRPrintImage img)
    {
        switch (img.getVerticalImageAlign())
        {
            case BOTTOM:
            {
                return 1.f;
            }
            case MIDDLE:
            {
                return 0.5f;
            }
            case TOP:
            {
                return 0.f;
            }
            default:
            {
                return 0.f;
            }
        }
    }

    private void exportRectangle(JRPrintRectangle rectangle)
        throws IOException
    {
        // Compares by value, so any white color counts as white; any other color
        // fills instead of drawing an outline.
        if (!Color.WHITE.equals(rectangle.getBackcolor()))
        {
            exportBackground(rectangle);
            return;
        }
        
        // A white rectangle gets an outline only when its pen width is not zero.
        if (rectangle.getLinePen().getLineWidth().floatValue() != 0)
        {
            final int x = rectangle.getX() + getOffsetX();
            final int y = rectangle.getY() + getOffsetY();
            final int width = rectangle.getWidth();
            final int height = rectangle.getHeight();
            lispWriter.write(
                MessageFormat.format(
                    RECT_FORMAT,
                    new Object[]{
                        x,
                        y,
                        width,
                        height
                    }
                )
            );
        }
    }

    /**
     * Draws each side whose pen width is not a Float zero; sides reach x + width and y + height,
     * one unit further than exportLine's endpoints.
     */
    private void exportBox(int x, int y, int width, int height, JRLineBox box)
        throws IOException
    {
        JRBoxPen boxPen = box.getTopPen();
        if (!ZERO_WIDTH.equals(boxPen.getLineWidth()))
        {
            lispWriter.write(
                MessageFormat.format(
                    LINE_FORMAT,
                    new Object[]{
                        x, 
                        y, 
                        x + width, 
                        y
                    }
                )
            );
        }
        
        boxPen = box.getBottomPen();
        if (!ZERO_WIDTH.equals(boxPen.getLineWidth()))
        {
            lispWriter.write(
                MessageFormat.format(
                    LINE_FORMAT,
                    new Object[]{
                        x, 
                        y + height, 
                        x + width, 
                        y + height
                    }
                )
            );
        }

        boxPen = box.getLeftPen();
        if (!ZERO_WIDTH.equals(boxPen.getLineWidth()))
        {
            lispWriter.write(
                MessageFormat.format(
                    LINE_FORMAT,
                    new Object[]{
                        x, 
                        y, 
                        x, 
                        y + height
                    }
                )
            );
        }
        
        boxPen = box.getRightPen();
        if (!ZERO_WIDTH.equals(boxPen.getLineWidth()))
        {
            lispWriter.write(
                MessageFormat.format(
                    LINE_FORMAT,
                    new Object[]{
                        x + width, 
                        y, 
                        x + width, 
                        y + height
                    }
                )
            );
        }
    }
    
    /**
     * Fills the element's bounds, shifted by the current offset, with its backcolor given as red,
     * green and blue components.
     */
    private void exportBackground(JRPrintElement element)
        throws IOException
    {
        Color bGround = element.getBackcolor();
        
        if (bGround != Color.WHITE)
        {
            lispWriter.write(
                MessageFormat.format(
                    FILL_RECT_FORMAT,
                    new Object[]{
                        element.getX() + getOffsetX(),
                        element.getY() + getOffsetY(),
                        element.getWidth(),
                        element.getHeight(),
                        bGround.getRed(),
                        bGround.getGreen(),
                        bGround.getBlue()
                    }
                )
            );
        }
    }

    /**
     * Bit 0 marks bold and bit 1 italic, so bold italic gives 3; underline is not encoded.
     */
    private int fontStyle(JRPrintText text)
    {
        int fontStyle = 0;
        if (text.isBold())
        {
            fontStyle |= 1;
        }
        if (text.isItalic())
        {
            fontStyle |= 1 << 1;
        }

        return fontStyle;
    }

    /**
     * LEFT gives 0, CENTER 1 and RIGHT 2; any other alignment, such as justified, keeps 0.
     */
    private int horizontalTextAlignCode(JRPrintText text)
    {
        int textAlignCode = 0;
        switch (text.getHorizontalTextAlign())
        {
            case LEFT: textAlignCode = 0; break;
            case CENTER: textAlignCode = 1; break;
            case RIGHT: textAlignCode = 2; break;
        }
        return textAlignCode;
    }

    /**
     * Example: height 50 with paddings 5 and 5 leaves 40; for a text height of 20, MIDDLE gives 10
     * and BOTTOM gives 20.
     */
    private int verticalTextOffset(JRPrintText text)
    {
        final float textHeight = text.getTextHeight();
        final JRLineBox textLineBox = text.getLineBox();
        final int height = 
            text.getHeight() - textLineBox.getTopPadding().intValue() -
            textLineBox.getBottomPadding().intValue();  
        
        // Text that fills or overflows the inner height starts at the top.
        if (textHeight >= height)
        {
            return 0;
        }
        switch (text.getVerticalTextAlign())
        {
            case MIDDLE: return Math.round((height - textHeight) / 2f);
            case BOTTOM: return Math.round(height - textHeight);
            default: return 0;
        }
    }

    /**
     * Wraps the text in double quotes and escapes newline, carriage return, quote and backslash:
     * a"b becomes "a\"b". Null becomes an empty quoted string.
     */
    private String quoteString(String string)
    {
        if (string == null)
        {
            return "\"\"";
        }
        StringBuilder builder = new StringBuilder();
        builder.append('"');

        int length = string.length();

        char ch;

        for (int i = 0; i < length; ++i)
        {
            ch = string.charAt(i);

            switch (ch)
            {
                case '\n': builder.append("\\n"); break;
                case '\r': builder.append("\\r"); break;
                case '"' : builder.append("\\\""); break;
                case '\\': builder.append("\\\\"); break;
                default:   builder.append(ch);
            }
        }

        builder.append('"');

        return builder.toString();
    }

    @Override
    public String getExporterKey() {
        return EXPORTER_KEY;
    }

    @Override
    public String getExporterPropertiesPrefix() {
        return PROPERTIES_PREFIX;
    }
    
    @Override
    protected Class getConfigurationInterface()
    {
        return SimpleExporterConfiguration.class;
    }

    @Override
    protected Class getItemConfigurationInterface()
    {
        return ReportExportConfiguration.class;
    }
    
    @Override
    protected void ensureOutput() 
    {
        // Builds the output from the exporter parameters only when none has been set.
        if (exporterOutput == null)
        {
            exporterOutput =
                new ParametersWriterExporterOutput(
                    getJasperReportsContext(),
                    getParameters(),
                    getCurrentJasperPrint()
                );
        }
    }

}
