/*
 * Turns a filled JasperReports print into the text of a Lisp module with one defun whose body
 * draws each page through forms such as font, jrtextbox, htmlbox, line, rect, fill-rect and
 * draw-image-from-string. exportReport sets up the context, input and output. exportReportToStream
 * then writes the module header into a FileBufferedWriter, walks every input item and every page
 * in range, and passes each element to a method for its type. Frames recurse back into
 * exportElements. All drawing methods share the writer field and the inherited offsets, so element
 * coordinates become absolute only while a frame's offset is applied. Once the module text is
 * complete, the buffer is copied to the exporter output's writer.
 */
package com.melrinia.ibank.print;

import com.melrinia.ibank.print.components.ComponentsUtils;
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
import java.util.List;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRAbstractExporter;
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
import net.sf.jasperreports.engine.export.JRExporterContext;
import net.sf.jasperreports.engine.type.LineDirectionEnum;
import net.sf.jasperreports.engine.util.FileBufferedWriter;
import net.sf.jasperreports.export.ExportInterruptedException;
import net.sf.jasperreports.export.ExporterInputItem;
import net.sf.jasperreports.export.ReportExportConfiguration;
import net.sf.jasperreports.export.SimpleExporterConfiguration;
import net.sf.jasperreports.export.WriterExporterOutput;
import net.sf.jasperreports.export.parameters.ParametersWriterExporterOutput;

/**
 * Exports a report as a Lisp print module.
 */
public class JRLispExporter extends JRAbstractExporter<ReportExportConfiguration,
    SimpleExporterConfiguration, WriterExporterOutput, JRExporterContext>
{
    /**
     * Constants
     */
    private static final String LISP_EXPORTER_PROPERTIES_PREFIX = "net.sf.jasperreports.export.lisp.";
    /**
     * Name written in the (module ...) header that opens the generated text.
     */
    private static final String LISP_MODULE_NAME = "jasper";
    /**
     * Name of the defun that takes one data parameter and holds the whole drawing body.
     */
    private static final String LISP_FUNCTION_NAME = "print";

    /**
     * Image element property; when its value parses as true through Boolean.valueOf ("true" in any
     * case), exportImage writes nothing for that image, not even its border.
     */
    public static final String MMBANK_STAMP_PROPERTY = "net.sf.jasperreports.export.mmbank.stamp";
    public static final String LISP_EXPORTER_KEY = "net.sf.jasperreports.lisp";

    /**
     * The writer to use for character output.
     */
    private FileBufferedWriter writer;

    /**
     * JRTEXTBOX.
     */
    private static final String JRTEXTBOX_TEMPLATE = "(jrtextbox {0, number, #} {1, number, #} {2, number, #} {3, number, #} {4} {5} {6})\n";

    /**
     * HTMLBOX.
     */
    private static final String HTMLBOX_TEMPLATE = "(htmlbox {0, number, #} {1, number, #} {2, number, #} {3} {4})\n";

    /**
     * LINE
     */
    private static final String LINE_TEMPLATE = "(line {0, number, #} {1, number, #} {2, number, #} {3, number, #} {4, number, #})\n";

    /**
     * FONT.
     */
    private static final String FONT_TEMPLATE = "(font {0} {1} {2})\n";

    /**
     * IMAGE.
     */
    private static final String IMAGE_TEMPLATE = "(draw-image-from-string {0, number, #} {1, number, #} \"{2}\" {3, number, #} {4, number, #})\n";

    /**
     * RECT.
     */
    private static final String RECT_TEMPLATE = "(rect {0, number, #} {1, number, #} {2, number, #} {3, number, #} {4, number, #})\n";

    /**
     * Zero.
     */
    private static final Float ZERO = 0f;

    /**
     * FILL-RECT.
     */
    private static final String FILL_RECTANGLE = "(fill-rect {0, number, #} {1, number, #} {2, number, #} {3, number, #} \"{4},{5},{6}\")\n";

    /**
     * Exporter context.
     */
    public class ExporterContext extends BaseExporterContext implements JRExporterContext
    {
        /**
         * Instantiated in the exporter's constructor and stored as the inherited exporterContext.
         */
        protected ExporterContext()
        {
        }

        @Override
        public String getExportPropertiesPrefix()
        {
            // Same prefix that getExporterPropertiesPrefix returns, so both look up properties
            // under one namespace.
            return LISP_EXPORTER_PROPERTIES_PREFIX;
        }
    }

    public JRLispExporter()
    {
        // Uses the process-wide default JasperReports context when none is supplied.
        this(DefaultJasperReportsContext.getInstance());
    }

    public JRLispExporter(JasperReportsContext jasperReportsContext)
    {
        super(jasperReportsContext);
        // The context is created here rather than during export, so it exists before exportReport
        // runs.
        exporterContext = new ExporterContext();
    }

    @Override
    public void exportReport() throws JRException {
        ensureJasperReportsContext();
        // ensureOutput comes after input setup because a default output is built from the current
        // print.
        ensureInput();

        initExport();

        ensureOutput();

        try {
            // Any IOException from writing is wrapped in a JRException that names the print;
            // JRExceptions pass through unchanged.
            exportReportToStream();
        } catch (IOException e) {
            throw
                new JRException(
                    "Error writing to writer : " + jasperPrint.getName(),
                    e
                );
        } finally {
            // Runs on success and failure alike, so the output is closed and the export context
            // reset even when writing throws.
            getExporterOutput().close();

            resetExportContext();
        }
    }

    @Override
    public String getExporterKey() {
        return LISP_EXPORTER_KEY;
    }

    @Override
    public String getExporterPropertiesPrefix() {
        return LISP_EXPORTER_PROPERTIES_PREFIX;
    }

    @Override
    protected Class<SimpleExporterConfiguration> getConfigurationInterface() {
        return SimpleExporterConfiguration.class;
    }

    @Override
    protected Class<ReportExportConfiguration> getItemConfigurationInterface() {
        return ReportExportConfiguration.class;
    }

    @Override
    protected void ensureOutput() {
        if (exporterOutput == null) {
            // A caller-supplied output is kept; only when none is set is one built from the
            // exporter parameters and the current print.
            exporterOutput =
                    new ParametersWriterExporterOutput(getJasperReportsContext(), getParameters(), getCurrentJasperPrint());
        }
    }

    /**
     * Writes the report as a Lisp module into a buffer and then copies it
     * to the exporter output writer.
     */
    private void exportReportToStream() throws JRException, IOException {
        // A new buffer is made for each export and everything goes into it first, so the output
        // writer receives nothing unless the whole module is built without an exception.
        writer = new FileBufferedWriter();
        writer.write("(module \"" + LISP_MODULE_NAME + "\"\n");
        writer.write("(import-module \"common\")\n");
        writer.write("(import-module \"print\")\n");
        writer.write("(import-module \"print-ext\")\n");
        writer.write("(import-module \"thesaurus\")\n");
        writer.write("(import-module \"common_utils\")\n");
        writer.write("(defun " + LISP_FUNCTION_NAME + "(data)\n");

        // Opens the progn that wraps all page commands; it and the defun are closed by the "))"
        // written after the loops.
        writer.write("(\nprogn");

        List items = exporterInput.getItems();

        for (
                int itemIndex = 0;
                itemIndex < items.size();
                itemIndex++
        ) {
            // Each item is a separate print; this call makes jasperPrint and the page range refer
            // to it before its pages are read.
            this.setCurrentExporterInputItem(
                (ExporterInputItem) items.get(itemIndex));

            List pages = jasperPrint.getPages();
            // A null or empty page list adds nothing for that item, not even a (new-page).
            if (pages != null && pages.size() > 0)
            {
                /*
                 * if there's a page range specified, we only export the pages in range.
                 */
                PageRange pageRange = getPageRange();
                // Start and end are inclusive indexes; with no range the whole print is exported,
                // e.g. 4 pages give indexes 0 to 3.
                int startPageIndex =
                    (pageRange == null || pageRange.getStartPageIndex() == null)
                    ? 0
                    : pageRange.getStartPageIndex();
                int endPageIndex =
                    (pageRange == null || pageRange.getEndPageIndex() == null)
                    ? (pages.size() - 1)
                    : pageRange.getEndPageIndex();

                for (
                    int i = startPageIndex;
                    i <= endPageIndex;
                    i++
                ) {
                    writer.write("\n");
                    // Checked once per page so a long export can be stopped between pages;
                    // Thread.interrupted also clears the flag.
                    if (Thread.interrupted()) {
                        throw new ExportInterruptedException();
                    }

                    JRPrintPage page = (JRPrintPage) pages.get(i);

                    boolean isLastPage = false;
                    // Only the last page of the last item skips (new-page); e.g. two items of
                    // three pages each give six pages separated by five (new-page) forms.
                    if (i == endPageIndex && itemIndex == items.size() - 1) {
                        isLastPage = true;
                    }

                    exportPage(page, isLastPage);
                }
            }
        }
        // Closes the progn and defun, then the module form.
        writer.write("))\n");
        writer.write(")\n");
        // The buffer is closed before writeData copies its contents into a BufferedWriter over the
        // output's writer; that writer is flushed, and dispose follows the copy.
        writer.close();

        Writer writerOut = new BufferedWriter(
            exporterOutput.getWriter());
        writer.writeData(writerOut);

        writerOut.flush();
        writer.dispose();
    }

    private void exportPage(JRPrintPage page, boolean isLastPage)
        throws JRException, IOException
    {
        // Elements are written in page order, which is also the order in which the module draws
        // them.
        exportElements(page.getElements());

        if ( !isLastPage) {
          writer.write("(new-page)\n");
        }
    }

    private void exportElements(Collection<JRPrintElement> elementsList) throws JRException, IOException {
        // A null list is ignored; when the inherited filter is set, it drops elements before any
        // output.
        if (null != elementsList) {
            for (JRPrintElement element: elementsList) {
                if (this.filter != null) {
                    if (!this.filter.isToExport(element)) {
                        continue;
                    }
                }

                // Lines, rectangles and images are matched in one chain, and text and frames in a
                // second; elements of any other type write nothing.
                if (element instanceof JRPrintLine) {
                    exportLine((JRPrintLine) element);
                } else if (element instanceof JRPrintRectangle) {
                    exportRectangle((JRPrintRectangle) element);
                } else if (element instanceof JRPrintImage) {
                    exportImage((JRPrintImage) element);
                }

                if (element instanceof JRPrintText) {
                    exportText((JRPrintText) element);
                } else if (element instanceof JRPrintFrame)  {
                    exportFrame((JRPrintFrame) element);
                }

            }
        }
    }

    /**
     * Экспорт текста
     */
    private void exportText(JRPrintText text) throws IOException {
        // Сформируем информацию о шрифте и заведем новый
        writer.write(
            MessageFormat.format(
                FONT_TEMPLATE,
                escape(text.getFontName()),
                makeFontStyle(text),
                (int)text.getFontsize()
            )
        );

        JRLineBox lineBox = text.getLineBox();

        // The border uses the element's full box without padding; padding only moves the text
        // position in the methods below.
        int xx = text.getX() + getOffsetX();
        int yy = text.getY() + getOffsetY();
        int ww = text.getWidth();
        int hh = text.getHeight();

        // The background is filled before the border and the text so that both are drawn over it.
        fillBackground(text);
        makeBorder(xx, yy, ww, hh, lineBox);

        // Markup exactly "html" selects the line-by-line HTML path; any other markup, including
        // null, uses the plain path.
        if ("html".equals(text.getMarkup())) {
            exportHtmlText(text);
        } else {
            exportPlainText(text);
        }
    }

    private void exportHtmlText(JRPrintText text) throws IOException {
        JRLineBox lineBox = text.getLineBox();

        // Text starts inside the padding and is moved down by the vertical alignment offset; the
        // width excludes both side paddings.
        int xx = text.getX()
                + getOffsetX()
                + lineBox.getLeftPadding();

        int yy = text.getY()
                + getOffsetY()
                + lineBox.getTopPadding()
                + calculateVerticalAlignmentOffset(text);

        int ww = text.getWidth()
                - lineBox.getRightPadding()
                - lineBox.getLeftPadding();

        int t_linebreak = 1073741823;

        int align = makeAlign(text);

        // Element-level bold, italic and underline are applied again as tags to each non-empty
        // line, nested with underline outermost, e.g. bold plus italic turn "x" into
        // "<i><b>x</b></i>".
        boolean bold = text.isBold();
        boolean italic = text.isItalic();
        boolean  underline = text.isUnderline();

        // Kept so the element's text can be put back after the loop overwrites it line by line.
        String originalText = text.getOriginalText();

        for (String line : HtmlTextSplitter.splitHtmlText(text)) {

            if (!line.isEmpty()) {
                if (bold) {
                    line = "<b>" + line + "</b>";
                }

                if (italic) {
                    line = "<i>" + line + "</i>";
                }

                if (underline) {
                    line = "<u>" + line + "</u>";
                }
            }

            // Every line gets the same x, width and alignment; only y changes from line to line.
            writer.write(
                MessageFormat.format(
                    HTMLBOX_TEMPLATE,
                    xx, yy, ww, escape(line), align
                )
            );

            // Next line goes below the measured height of the current one
            text.setText(line);
            // The tagged line is measured, and 3 more units are added as spacing; e.g. a line
            // measured 12 high moves the next one down by 15.
            yy += ComponentsUtils.measureTextField(getJasperReportsContext(),
                text, t_linebreak, true).getTextHeight() + 3f;

        }

        // Undoes the per-line setText so the element keeps its own text after export.
        text.setText(originalText);
    }

    private void exportPlainText(JRPrintText text) throws IOException {
        // splitText returns at least one line, so the division by lines.size() below never divides
        // by zero.
        List lines = splitText(text);

        JRLineBox lineBox = text.getLineBox();
        int xx = text.getX()
                + getOffsetX()
                + lineBox.getLeftPadding();

        int yy = text.getY()
                + getOffsetY()
                + lineBox.getTopPadding()
                + calculateVerticalAlignmentOffset(text);

        int ww = text.getWidth()
                - lineBox.getRightPadding()
                - lineBox.getLeftPadding();

        // Height of a single line
        int h = (int) (text.getTextHeight() / lines.size());

        // Lines are stacked evenly: textHeight 30 over 3 lines gives h = 10, so boxes start at yy,
        // yy + 10 and yy + 20; the int cast drops fractions, e.g. 31 / 3 gives 10.
        int lineyy = yy;
        int align = makeAlign(text);

        for (Object object : lines) {
            String line = (String) object;
            // The "#" pattern prints position and size as plain integers, and the last argument
            // always prints as true.
            writer.write(MessageFormat.format(JRTEXTBOX_TEMPLATE, xx, lineyy, ww, h,
                    escape(line), align, true));
            lineyy += h;
        }
    }

    private List<String> splitText(JRPrintText text) {
        String output;
        // The full text is cut first at the layout's line break offsets, then each piece again at
        // newlines, keeping empty pieces because of the -1 limit, e.g. "a\n\nb" with no offsets
        // gives "a", "" and "b".
        if ((output = text.getFullText()) != null) {
            List<String> lines;

            lines = splitTextByLineBreaks(output, text.getLineBreakOffsets());

            List<String> newLines = new ArrayList<String>();
            for (String line: lines) {
                newLines.addAll(
                    Arrays.asList(line.split("\n", -1)));
            }
            lines = newLines;

            return lines;
        }
        // With no full text, a single line holding the word null is returned, so "null" is drawn.
        return Collections.singletonList("null");
    }

    /**
     * Splits the text at the given offsets, each offset counted from the previous break.
     */
    private List<String> splitTextByLineBreaks(String data, short [] linePositions)
    {
        // Null or empty offsets leave the text whole; e.g. "abcdef" with offsets {2, 3} gives
        // "ab", "cde" and "f".
        if (linePositions != null && linePositions.length != 0) {
            List<String> list = new ArrayList<String>();
            String substring;
            for (short lineOffs: linePositions) {
                substring = data.substring(0, lineOffs);
                data = data.substring(lineOffs);
                list.add(substring);
            }
            // The remainder, possibly empty, becomes the last line, so n offsets always yield n +
            // 1 lines.
            list.add(data);
            return list;
        }
        return Collections.singletonList(data);
    }

    //
    //  Линия
    //
    public void exportLine(JRPrintLine line) throws IOException {
        int width = line.getWidth();
        int height = line.getHeight();
        int xx = line.getX() + getOffsetX();
        // Thickness prints through the "#" pattern as a whole number with half-even rounding, e.g.
        // 1.5 becomes 2 and 0.5 becomes 0.
        float thickness = line.getLinePen().getLineWidth();

        int startY, endY;
        // Endpoints are inclusive, hence the - 1, e.g. x 10 with width 5 ends at 14; TOP_DOWN runs
        // from top-left to bottom-right, and the other direction from bottom-left to top-right.
        if (line.getDirectionValue() == LineDirectionEnum.TOP_DOWN) {
            startY = line.getY() + getOffsetY();
            endY = line.getY() + getOffsetY() + height - 1;
        } else {
            startY = line.getY() + getOffsetY() + height - 1;
            endY = line.getY() + getOffsetY();
        }

        writer.write(
            MessageFormat.format(
                LINE_TEMPLATE,
                xx, startY,
                xx + width - 1, endY,
                thickness
            )
        );
    }

    //
    //  Фрейм
    //
    public void exportFrame(JRPrintFrame frame) throws IOException, JRException {
        //
        // Shift elements.
        //
        setFrameElementsOffset(frame, false);
        // Child coordinates are relative to the frame, so the inherited offset is moved by the
        // frame position for the recursive export.
        exportElements(frame.getElements());
        // Restoring before the border makes the frame's own x and y use the outer offset; the
        // border is drawn after the children, over them.
        restoreElementOffsets();

        //
        // Borders
        //
        makeBorder(
            frame.getX() + getOffsetX(),
            frame.getY() + getOffsetY(),
            frame.getWidth(),
            frame.getHeight(),
            frame.getLineBox()
        );
    }

    /**
     * Export image.
     */
    private void exportImage(JRPrintImage image) throws IOException, JRException {
        int xx;
        int yy;
        int ww;
        int hh;

        // flag marking stamp images
        Boolean exportStamp = Boolean.valueOf(
            image.getPropertiesMap().getProperty(MMBANK_STAMP_PROPERTY));

        // stamp images are not exported
        if (exportStamp)
        {
            return;
        }

        // images without a renderable have nothing to draw
        if (image.getRenderable() == null)
        {
            return;
        }

        // This changes the element's own position and size before they are read below; they are
        // restored once read, so a second export starts from the design values.
        int orgX = image.getX(), orgY = image.getY(), orgW = image.getWidth(), orgH = image.getHeight();
        // The caller reads the result from the same element, since getScaledImage modifies and
        // returns the object it was given.
        image = getScaledImage(image);


        JRLineBox lineBox = image.getLineBox();
        xx = image.getX() + getOffsetX();
        yy = image.getY() + getOffsetY();
        ww = image.getWidth();
        hh = image.getHeight();
        image.setX(orgX);
        image.setY(orgY);
        image.setWidth(orgW);
        image.setHeight(orgH);

        /*
         * Add a border around the image
         */
        makeBorder(xx, yy, ww, hh, lineBox);

        // The renderable's raw image bytes are encoded as text for the quoted string argument.
        String data =
                Base64Encoder.encode(  // convert bytes to text
                    image.getRenderable().getImageData(     // get image data
                        DefaultJasperReportsContext.getInstance()    // get the context
                    ));

        // Position comes first, then the data, then the scaled size, matching the argument order
        // of draw-image-from-string.
        writer.write(
            MessageFormat.format(
                IMAGE_TEMPLATE,
                xx, yy,
                data,
                ww, hh
            )
        );
    }

    /**
     * Reformat the image according to its ScaleType.
     */
    private JRPrintImage getScaledImage(JRPrintImage image) throws JRException {
        int adjustX;
        int adjustY;
        int mod_width;
        int mod_height;

        //
        // Get the original image dimensions.
        //
        Renderable ren = image.getRenderable();
        // Without a known intrinsic size, the element keeps its designed position and size.
        Dimension2D dim = ren.getDimension(jasperReportsContext);
        if (null == dim) {
            return image;
        }

        //
        //  Do the reformat.
        //
        float _vAlign = getYAlignFactor(image),
              _hAlign = getXAlignFactor(image);
        // The intrinsic size is cut to whole units before any scaling.
        int orgWidth = (int) dim.getWidth(),
            orgHeight = (int) dim.getHeight();
        adjustX = adjustY = 0;
        mod_width = image.getWidth();
        mod_height = image.getHeight();

        // The alignment factors decide where spare space goes, e.g. CENTER puts half of it before
        // the image.
        switch (image.getScaleImageValue()) {
            case CLIP : {
                //clip the image to the element bounds
                adjustX = (int) (_hAlign * (image.getWidth() - orgWidth));
                adjustY = (int) (_vAlign * (image.getHeight() - orgHeight));

                mod_width = Math.min(orgWidth, image.getWidth());
                mod_height = Math.min(orgHeight, image.getHeight());
                break;
            }

            // The box position and size are left as designed.
            case FILL_FRAME :
            case REAL_SIZE : {
                //real size will not change the image size
                break;
            }

            case REAL_HEIGHT : {
                //will scale based on the element height, keeping the aspect ratio
                final double scale = image.getHeight() * 100.0 / orgHeight;
                mod_width = (int) (orgWidth * scale / 100.0);
                mod_height = (int) (orgHeight * scale / 100.0);

                adjustX = (int) (_hAlign * (image.getWidth() - mod_width));
                adjustY = (int) (_vAlign * (image.getHeight() - mod_height));
                break;
            }

            case RETAIN_SHAPE :
            default : {
                //will scale the image up and down to make it fit in, but keeping the aspect ratio

                final double widthScale = image.getWidth() * 100.0 / orgWidth;
                final double heightScale = image.getHeight() * 100.0 / orgHeight;
                // The smaller scale makes the whole image fit; e.g. box 100x50 and image 200x200
                // give scales 50 and 25, a result of 50x50, and with CENTER adjustX = 0.5 * 50 =
                // 25.
                final double scale = Math.min(widthScale, heightScale);
                mod_width = (int) (orgWidth * scale / 100.0);
                mod_height = (int) (orgHeight * scale / 100.0);

                adjustX = (int) (_hAlign * (image.getWidth() - mod_width));
                adjustY = (int) (_vAlign * (image.getHeight() - mod_height));

                break;
            }
        }

        //
        // Adjust location/dimension.
        //
        image.setX(image.getX() + (adjustX > 0 ? adjustX : 0));
        // Negative adjustments are dropped, so the image never moves left of or above its box;
        // exportImage undoes these changes after reading them.
        image.setY(image.getY() + (adjustY > 0 ? adjustY : 0));
        image.setWidth(mod_width);
        image.setHeight(mod_height);

        return image;
    }

    /**
     * Returns an alignment factor in [0..1] for use when scaling
     * an image.
     *
     * @param image the image to scale
     * @return the alignment factor
     */
    private float getXAlignFactor(JRPrintImage image) {
        // Share of the spare width placed left of the image: RIGHT puts all of it there, CENTER
        // half, LEFT or any other value none.
        switch (image.getHorizontalImageAlign()) {
            case RIGHT: return 1.0f;
            case CENTER: return 0.5f;
            case LEFT:
            default: return 0.0f;
        }
    }

    /**
     * Returns an alignment factor in [0..1] for use when scaling
     * an image.
     *
     * @param image the image to scale
     * @return the alignment factor
     */
    private float getYAlignFactor(JRPrintImage image) {
        // Same for height: BOTTOM 1, MIDDLE 0.5, TOP or any other value 0.
        switch (image.getVerticalImageAlign()) {
            case BOTTOM: return 1.0f;
            case MIDDLE: return 0.5f;
            case TOP:
            default: return 0.0f;
        }
    }

    /**
     * Fills a coloured rectangle, otherwise draws its outline.
     */
    private void exportRectangle(JRPrintRectangle rectangle) throws IOException {
        Color bg = rectangle.getBackcolor();
        // Only non-white rectangles are filled, and they then get no outline; a white one gets an
        // outline unless its pen width is exactly 0.
        if (!Color.WHITE.equals(bg)) {
            fillBackground(rectangle);
        } else {
            // draw outline
            float thinckness = rectangle.getLinePen().getLineWidth();
            if (thinckness == 0f) {
                // invisible line
            } else {
                // The outline uses rect with the full width and height, and the pen width is
                // rounded to a whole number by the "#" pattern.
                int xx = rectangle.getX() + getOffsetX();
                int yy = rectangle.getY() + getOffsetY();
                int width = rectangle.getWidth();
                int height = rectangle.getHeight();

                writer.write(
                    MessageFormat.format(
                        RECT_TEMPLATE,
                        xx, yy,
                        width, height,
                        thinckness
                    )
                );
            }
        }
    }

    private void makeBorder(int xx, int yy, int ww, int hh, JRLineBox lineBox)
        throws IOException
    {
        // Each side is its own line form, written only when its pen width is not exactly 0,
        // compared as a boxed Float against ZERO.
        JRBoxPen pen = lineBox.getTopPen();

        //
        // Top
        //
        if ( !ZERO.equals(pen.getLineWidth())) {
            // Sides span the full width and height without the - 1 that exportLine uses, so the
            // right and bottom borders sit at xx + ww and yy + hh; e.g. xx 10 and ww 40 give a top
            // line from 10 to 50.
            writer.write(MessageFormat.format(
                    LINE_TEMPLATE,
                        xx,
                        yy,
                        xx + ww,
                        yy,
                        pen.getLineWidth()));
        }

        //
        // Bottom
        //
        pen = lineBox.getBottomPen();
        if ( !ZERO.equals(pen.getLineWidth())) {
            writer.write(MessageFormat.format(
                LINE_TEMPLATE,
                    xx,
                    yy + hh,
                    xx + ww,
                    yy + hh,
                    pen.getLineWidth()));
        }

        //
        // Left
        //
        pen = lineBox.getLeftPen();
        if ( !ZERO.equals(pen.getLineWidth())) {
            writer.write(MessageFormat.format(
                LINE_TEMPLATE,
                    xx,
                    yy,
                    xx,
                    yy + hh,
                    pen.getLineWidth()));
        }

        //
        // Right
        //
        pen = lineBox.getRightPen();
        if ( !ZERO.equals(pen.getLineWidth())) {
            writer.write(MessageFormat.format(
                LINE_TEMPLATE,
                    xx + ww,
                    yy,
                    xx + ww,
                    yy + hh,
                    pen.getLineWidth()));
        }
    }

    /**
     * Пока только заполнение цвета
     */
    private void fillBackground(JRPrintElement element) throws IOException {
        Color backcolor;
        // White writes nothing; any other colour writes a fill-rect over the element's absolute
        // box with the colour as a quoted "r,g,b" string, e.g. pure red gives "255,0,0"; alpha is
        // not carried.
        if (!Color.WHITE.equals(backcolor = element.getBackcolor())) {

            writer.write(MessageFormat.format(
                FILL_RECTANGLE,
                    element.getX() + getOffsetX(),
                    element.getY() + getOffsetY(),
                    element.getWidth(),
                    element.getHeight(),
                    backcolor.getRed(),
                    backcolor.getGreen(),
                    backcolor.getBlue()));

        }
    }

    /**
     * Create font style.
     *
     * @param text text element
     * @return font style
     */
    private int makeFontStyle(JRPrintText text) {
        // Bit flags: bold 1, italic 2, both 3; underline sets no bit.
        int font = 0;

        if (text.isBold()) {
            font = 1;
        }

        if (text.isItalic()) {
            font |= 2;
        }

        // There is no underline

        return font;
    }

    private int makeAlign(JRPrintText text) {
        // Codes are LEFT 0, CENTER 1 and RIGHT 2; any other value, such as JUSTIFIED, stays 0.
        int align = 0;
        switch (text.getHorizontalTextAlign())
        {
            case LEFT:
            {
                align = 0;
                break;
            }
            case CENTER:
            {
                align = 1;
                break;
            }
            case RIGHT:
            {
                align = 2;
                break;
            }
        }
        return align;
    }

    private int calculateVerticalAlignmentOffset(JRPrintText text)
    {
        float textHeight = text.getTextHeight();

        JRLineBox lineBox = text.getLineBox();

        // Space left after top and bottom padding, e.g. height 50 with padding 5 and 5 gives 40.
        int availableHeight = text.getHeight()
                - lineBox.getTopPadding()
                - lineBox.getBottomPadding();

        // Text that fills or overflows the space starts at the top.
        if (textHeight >= availableHeight)
        {
            return 0;
        }

        {
            // With 40 available and text height 20, MIDDLE returns 10 and BOTTOM returns 20;
            // results are rounded to the nearest int.
            switch(text.getVerticalTextAlign())
            {
                case MIDDLE:
                {
                    return Math.round((availableHeight - textHeight) / 2f);
                }
                case BOTTOM:
                {
                    return Math.round(availableHeight - textHeight);
                }
                case TOP:
                default:
                {
                    return 0;
                }
            }
        }
    }

    private String escape(String value) {
        // Null becomes an empty quoted string, so the form still gets an argument.
        if (value == null) {
            return "\"\"";
        }

        StringBuilder escaped = new StringBuilder("\"");
        char c;

        for (
            int j = 0, length = value.length();
            j < length;
            j++
        ) {
            // Quotes, backslashes, newlines and carriage returns are escaped so the value stays
            // one string literal on one line; other characters pass through unchanged.
            switch( c = value.charAt(j)) {
                case '\"': escaped.append("\\\""); break;
                case '\\': escaped.append("\\\\"); break;
                case '\n': escaped.append("\\n"); break;
                case '\r': escaped.append("\\r"); break;
                default : escaped.append(c);
            }
        }

        escaped.append("\"");
        return escaped.toString();
    }
}
