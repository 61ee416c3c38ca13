/*
 * Wraps JasperReports exporting: it gathers JasperPrint pages, either set directly or produced by
 * print handlers, and writes them as HTML, XLSX, PDF or another ExporterType to a caller-supplied
 * stream. exportReport drives the sequence: build the page list, then configure an exporter for
 * the type, then export, and finally clean up any swap-file virtualizer. For HTML it wraps the
 * output in a header carrying the print stylesheet, optional landscape rule and optional
 * auto-print script, and it embeds images inline. Instance state (input list, output stream,
 * title, flags, virtualizer) is set through constructors and setters and is consumed by a single
 * exportReport call.
 */
package com.melrinia.ibank.print;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.HtmlResourceHandler;
import net.sf.jasperreports.engine.fill.JRSwapFileVirtualizer;
import net.sf.jasperreports.engine.type.OrientationEnum;
import net.sf.jasperreports.engine.util.JRSwapFile;
import net.sf.jasperreports.export.Exporter;
import net.sf.jasperreports.export.ExporterOutput;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleHtmlExporterConfiguration;
import net.sf.jasperreports.export.SimpleHtmlExporterOutput;
import net.sf.jasperreports.export.SimpleHtmlReportConfiguration;
import net.sf.jasperreports.export.SimplePdfReportConfiguration;
import net.sf.jasperreports.export.SimpleXlsxReportConfiguration;
import net.sf.jasperreports.export.type.HtmlSizeUnitEnum;

/**
 * Фасад для Jasperprint и дальнейшей его печати или преобразования в PDF, RTF, HTML
 *
 */
public class MelriniaExporter {

    /**
     * The header is a MessageFormat pattern: {0} is the title, {1} the print stylesheet, {2} the
     * optional landscape rule, {3} the output encoding. Any literal apostrophe or brace added here
     * must be escaped for MessageFormat, or it is dropped or fails to parse.
     */
    private static final String HTML_HEADER =
            "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
                    "<html moznomarginboxes mozdisallowselectionprint><head>\n" +
                    "    <title>{0}</title>\n" +
                    "    <meta content=\"text/html; charset={3}\" http-equiv=\"Content-Type\"/>\n" +
                    "    <style type=\"text/css\">\n" +
                    "        {1}\n" +
                    "        {2}\n" +
                    "    </style>\n" +
                    "</head><body>";

    /**
     * Inserted into the header only when the first page is landscape.
     */
    private static final String LANDSCAPE_STYLE = "@page {\n" +
            "    size: landscape;\n" +
            "}";

    private static final String HTML_FOOTER = "</body>\n" +
            "</html>";

    /**
     * Appended before the closing tags when setPrint(true) is used, so the browser opens its print
     * dialog once the page has loaded.
     */
    private static final String PRINT_PAGE = "\n" +
            "<script type=\"text/javascript\">window.onload = function() {document.execCommand(\"print\", false, null) || window.print();};</script>";

    /**
     * Loaded once when the class is initialised and shared by every instance.
     */
    private static final String PRINT_STYLES;

    /**
     * At most this many virtualizable objects stay in memory before the swap file is used.
     */
    private static final int JASPER_IN_MEMORY_OBJECTS = 100;
    /**
     * The swap file grows by at least 10240 blocks at a time, each 4096 bytes in size.
     */
    private static final int JASPER_SWAP_BLOCKS_GROWTH = 10 * 1024;
    private static final int JASPER_SWAP_BLOCK_SIZE = 4 * 1024;

    static {
        // An I/O failure here becomes a RuntimeException, so the class fails to initialise instead
        // of exporting HTML without styles.
        try (InputStream inputStream = MelriniaExporter.class.getResourceAsStream("/css/style_print.css")) {
            PRINT_STYLES = getStringFromInputStream(inputStream);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    protected final ExporterType type;

    /**
     * Null until pages are supplied; while it is null, createJasperPrintList builds the pages from
     * printHandlers.
     */
    protected List<JasperPrint> input;
    protected OutputStream outputStream;

    private List<AbstractPrintHandler> printHandlers;

    private boolean isPrint;
    private String encoding = StandardCharsets.UTF_8.name();
    private String title;
    private boolean isLandscape;

    private JRVirtualizer virtualizer;

    @Deprecated
    public MelriniaExporter(ExporterType type) {
        this.type = type;
    }

    public MelriniaExporter(ExporterType type, OutputStream outputStream, AbstractPrintHandler printHandler) {
        this(type, outputStream, StandardCharsets.UTF_8.name(), printHandler);
    }

    public MelriniaExporter(ExporterType type, OutputStream outputStream, String encoding, AbstractPrintHandler printHandler) {
        this(type, outputStream, encoding, Collections.singletonList(printHandler));
    }

    public MelriniaExporter(ExporterType type, OutputStream outputStream, List<AbstractPrintHandler> printHandlers) {
        this(type, outputStream, StandardCharsets.UTF_8.name(), printHandlers);
    }

    public MelriniaExporter(ExporterType type, OutputStream outputStream, String encoding, List<AbstractPrintHandler> printHandlers) {
        this.type = type;
        this.outputStream = outputStream;
        this.encoding = encoding;
        this.printHandlers = printHandlers;
    }

    @Deprecated
    public ExporterType getType() {
        return type;
    }

    @Deprecated
    public MelriniaExporter setInput(JasperPrint jasperPrint) {
        return setJasperPrint(Collections.singletonList(jasperPrint));
    }

    @Deprecated
    public MelriniaExporter setInput(List<JasperPrint> jasperPrintList) {
        return setJasperPrint(jasperPrintList);
    }

    @Deprecated
    public MelriniaExporter setInput(AbstractPrintHandler printHandler) {
        this.printHandlers = Collections.singletonList(printHandler);
        return this;
    }

    @Deprecated
    public MelriniaExporter setOutput(OutputStream outputStream) {
        this.outputStream = outputStream;
        return this;
    }

    @Deprecated
    public MelriniaExporter setOutput(OutputStream outputStream, String encoding) {
        setOutput(outputStream);
        this.encoding = encoding;
        return this;
    }

    /**
     * Экспорт в выбранный формат
     * @exception JRException если не заданы необходимые настройки
     */
    public void exportReport() throws Exception {
        // The order matters: createJasperPrintList computes isLandscape and fills input, and
        // getExporter reads both of them.
        try {
            createJasperPrintList();
            Exporter exporter = getExporter();
            doExport(exporter);
        } finally {
            // Runs even when export fails, releasing the swap file created by any handler that
            // asked for a virtualizer.
            Optional.ofNullable(virtualizer).ifPresent(JRVirtualizer::cleanup);
        }
    }

    protected void doExport(Exporter exporter) throws JRException {
        exporter.setExporterInput(SimpleExporterInput.getInstance(input));
        exporter.exportReport();
    }

    public MelriniaExporter setTitle(String title) {
        this.title = title;
        return this;
    }

    public MelriniaExporter setPrint(boolean print) {
        isPrint = print;
        return this;
    }

    public boolean isLandscape() {
        return isLandscape;
    }

    /**
     * Формирует экспортер по заданным параметрам
     * @return сконфигурированный экспортер
     */
    private Exporter getExporter() throws JRException {
        // Checked before any exporter is created, so a missing input or output fails early with a
        // JRException.
        if (input == null || input.isEmpty()) throw new JRException("Не заданы входные настройки экспортера");
        if (outputStream == null) throw new JRException("Не заданы выходные настройки экспортера");

        Exporter exporter = ExporterFactory.createExporter(type);
        exporter.setExporterOutput(getExporterOutput());

        if (type == ExporterType.HTML) {
            // HTML needs two configurations: a report-level one setting sizes in points, and an
            // exporter-level one setting the page breaks, header and footer.
            SimpleHtmlReportConfiguration htmlConfig = new SimpleHtmlReportConfiguration();
            htmlConfig.setSizeUnit(HtmlSizeUnitEnum.POINT);
            exporter.setConfiguration(htmlConfig);

            SimpleHtmlExporterConfiguration htmlExportConfig = new SimpleHtmlExporterConfiguration();
            htmlExportConfig.setBetweenPagesHtml("<div class='pageBreak'></div>");
            // The title, styles, landscape rule and encoding fill placeholders {0} to {3} of
            // HTML_HEADER; a null title is inserted as the text "null" by MessageFormat.
            htmlExportConfig.setHtmlHeader(MessageFormat.format(HTML_HEADER, title, PRINT_STYLES, isLandscape ? LANDSCAPE_STYLE : "", encoding));
            htmlExportConfig.setHtmlFooter(isPrint ? PRINT_PAGE + HTML_FOOTER : HTML_FOOTER);
            exporter.setConfiguration(htmlExportConfig);
        }

        if (type == ExporterType.XLSX) {
            SimpleXlsxReportConfiguration xlsxConfig = new SimpleXlsxReportConfiguration();
            // Lets cell values be typed as numbers or dates instead of all as text.
            xlsxConfig.setDetectCellType(true);
            exporter.setConfiguration(xlsxConfig);
        }

        if (type == ExporterType.PDF) {
            SimplePdfReportConfiguration pdfConfig = new SimplePdfReportConfiguration();
            pdfConfig.setForceLineBreakPolicy(true);
            exporter.setConfiguration(pdfConfig);
        }

        return exporter;

    }

    private void createJasperPrintList() throws Exception {
        if (input == null) {
            // Each handler is checked, optionally given the shared virtualizer, and then asked for
            // its pages, which are appended in handler order.
            for (AbstractPrintHandler printHandler : printHandlers) {
                printHandler.checkBeforePrint();

                if (printHandler.needVirtualizer()) {
                    printHandler.setVirtualizer(getSwapFileVirtualizer());
                }

                setJasperPrint(printHandler.createJasperPrints(type));
            }
        }

        // Orientation is taken from the first print only and applies to the whole HTML document.
        isLandscape = input.get(0).getOrientationValue() == OrientationEnum.LANDSCAPE;
    }

    private static String getStringFromInputStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        // All bytes are collected before decoding, so a UTF-8 character split across two 1024-byte
        // reads stays intact.
        while ((length = inputStream.read(buffer)) != -1) {
            result.write(buffer, 0, length);
        }
        return result.toString(StandardCharsets.UTF_8.name());
    }

    private ExporterOutput getExporterOutput() {
        if (ExporterType.HTML.equals(type)) {
            SimpleHtmlExporterOutput output = new SimpleHtmlExporterOutput(outputStream, encoding);
            // Images are turned into base64 data URIs kept in a map keyed by resource id, so the
            // HTML needs no separate image files; getResourcePath returns null for an id that was
            // never handled.
            output.setImageHandler(new HtmlResourceHandler() {
                private Map<String, String> images = new HashMap<>();
                @Override public void handleResource(String id, byte[] data) {
                    images.put(id, "data:image/png;base64," + Base64.getEncoder().encodeToString(data));
                }
                @Override public String getResourcePath(String id) {
                    return images.get(id);
                }
            });
            return output;
        }
        // Every non-HTML type writes directly to the stream with the configured encoding.
        return new JrWriterExporterOutput(outputStream, encoding);
    }

    private MelriniaExporter setJasperPrint(List<JasperPrint> input) {
        // The first list received becomes the input itself, and later lists are added into it, so
        // that first list must accept additions.
        if (this.input == null) {
            this.input = input;
        } else {
            this.input.addAll(input);
        }
        return this;
    }

    private JRVirtualizer getSwapFileVirtualizer() {
        // Created lazily and only once, so all handlers in one export share a single swap file in
        // the system temp directory.
        if (virtualizer == null) {
            virtualizer = new JRSwapFileVirtualizer(
                    JASPER_IN_MEMORY_OBJECTS,
                    new JRSwapFile(
                            System.getProperty("java.io.tmpdir"),
                            JASPER_SWAP_BLOCK_SIZE,
                            JASPER_SWAP_BLOCKS_GROWTH)
            );
        }
        return virtualizer;
    }
}
