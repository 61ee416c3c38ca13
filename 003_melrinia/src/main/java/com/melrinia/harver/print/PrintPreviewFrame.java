/*
 * Shows a print preview window: a print script is run over the supplied data, each page is
 * captured as interpreter source, and each page is replayed into an offscreen image that is shown
 * on a scrollable canvas. loadAndShow drives this: it switches the interpreter's PRINT_ENGINE to
 * the preview engine, calls renderPages, then takes the recorded pages and shows the first one.
 * Navigation buttons, the page field, fit buttons, the zoom slider, the mouse wheel and key
 * bindings all change pageIndex or the renderer scale and then call showPage. showPage switches
 * PRINT_ENGINE back to GraphicsEngine before it replays a page, so the two engines take turns
 * through initEngine. Printing hands the same page list to a PagePrinter.
 */
package com.melrinia.harver.print;

import com.melrinia.ui.AppContext2;
import com.melrinia.util.AttributeStore2;
import com.melrinia.util.ComponentUtils;
import com.melrinia.util.CustomSliderUI;
import com.melrinia.util.FieldFormatter;
import com.melrinia.util.FormatDocumentFilter;
import com.melrinia.util.InterpreterException;
import com.melrinia.util.LispInterpreter;
import com.melrinia.util.ResourceManager;
import com.melrinia.util.SwingPainter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.text.AbstractDocument;

public class PrintPreviewFrame extends JFrame implements ActionListener, MouseWheelListener {
    /**
     * Scroll pane that holds the rendered page image; showPage resizes it to the scaled page size.
     */
    PageScrollPane pageCanvas = new PageScrollPane();
    /**
     * Offscreen renderer that owns the page dimension, the scale and the graphics that showPage
     * draws into.
     */
    private OffscreenPrintJob pageRenderer = new OffscreenPrintJob(this);
    /**
     * Zero-based; showPage does not set it, so callers must assign it before or while calling
     * showPage.
     */
    private int pageIndex = 0; // index of current page in range of array pages

    private String printFunction;
    private String errorFunction;
    private Object printData;
    private Properties printProperties;

    private JButton nextButton;
    private JButton lastButton;
    private JButton prevButton;
    private JButton firstButton;
    private JButton printButton;

    private JLabel pageCountLabel;
    private JTextField pageField;
    private JPanel progressPanel;
    private JProgressBar progressBar;
    /**
     * One StringBuffer of interpreter source per page, taken from the preview engine in
     * loadAndShow; empty until then.
     */
    private java.util.Vector pages = new Vector();
    private ResourceManager messages = ResourceManager.getInstance();
    /**
     * Captured once in the constructor after any landscape change, and used by the fit buttons for
     * their ratios.
     */
    private double pageWidth;
    private double pageHeight;

    private JRadioButton fitPageButton, fitWidthButton, fitHeightButtonRadio, zoomInButton, zoomOutButton;

    private JSlider zoomSlider;

    /**
     * Every frame registers itself in bindKeys and is removed again in closeWindow; disposeAll
     * walks this set.
     */
    static Set openWindows = new HashSet();

    int lastX = 0;
    int lastY = 0;

    ButtonGroup fitGroup;

    /**
     * Cleared by each fit button just before it moves the zoom slider.
     */
    boolean autoZoom = true;

    /**
     * Package name turned into a resource path, e.g. "com.melrinia.harver.print.PrintPreviewFrame"
     * gives "com/melrinia/harver/print".
     */
    private static String resourcePath = PrintPreviewFrame.class.getName().substring(0, PrintPreviewFrame.class.getName().lastIndexOf(".")).replace(".", "/");

    /**
     * Monitor held while the print script runs in renderPages and handed out by getLock.
     */
    private Object lock = new Object();

    /**
     * Hidden member of the fit group; because it is in the group, selecting it clears the visible
     * fit buttons without showing a fourth choice.
     */
    JRadioButton dummyButton;

    public PrintPreviewFrame(String printFunction, Object printData, String errorFunction, Properties printProperties) {
        // The window does nothing by itself on close; closing is left to the CloseListener that
        // registerListeners attaches.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        // loading resources for locale.
        String locale = AppContext2.getInstance().getLocaleCode();
        // Must run before any messages.getString call in this class, or the localized texts would
        // not be loaded yet.
        ResourceManager.getInstance().loadResource(PreviewGraphicsEngine.class, "pp", "rc/PrintPreview_" + locale + ".properties");
        String title = messages.getString("preview");
        if (title != null) setTitle(title);

        this.printFunction = printFunction;

        this.printData = printData;

        this.errorFunction = errorFunction;
        this.printProperties = printProperties;
        if (printProperties != null) {
            // Landscape swaps to a page that is wider than it is tall, both for the renderer and
            // for the canvas; anything else keeps the renderer's default dimension.
            if ("landscape".equals(printProperties.getProperty("awt.print.orientation"))) {
                pageRenderer.setPageDimension(new Dimension(842, 594));
                pageCanvas.setPageSize(842, 594);
            }
        }
        // Read after the orientation step, so the fit buttons see the landscape size when it
        // applies.
        pageWidth = pageRenderer.getPageDimension().width;
        pageHeight = pageRenderer.getPageDimension().height;

        getContentPane().setLayout(new BorderLayout());
        buildLayout();

        // Builds the progress bar panel that loadAndShow animates and then hides.
        createProgressPanel();

        bindKeys();
    }

    private void buildLayout() {
        getContentPane().add(createToolBar(), BorderLayout.PAGE_START);
        getContentPane().add(pageCanvas, BorderLayout.CENTER);

        // The canvas gets a click handler, a drag handler for panning and this frame as wheel
        // listener for control-wheel zoom.
        pageCanvas.addMouseListener(new PrintMouseAdapter(this));
        pageCanvas.addMouseMotionListener(new PanDragListener(this));
        pageCanvas.addMouseWheelListener(this);

        getContentPane().add(createNavigationPanel(), BorderLayout.SOUTH);
        // Must come after the toolbar and navigation panel exist, because it attaches listeners to
        // their buttons.
        registerListeners();
    }

    private JToolBar createToolBar() {
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        toolbar.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        fitGroup = new ButtonGroup();

        dummyButton = new JRadioButton();
        dummyButton.setVisible(false);
        // Added to the group before the visible buttons, which are added further down.
        fitGroup.add(dummyButton);

        fitPageButton = new JRadioButton(SwingPainter.loadIcon(PreviewGraphicsEngine.class, resourcePath + "/rc/page.gif"));
        fitPageButton.setSelectedIcon(SwingPainter.loadIcon(PreviewGraphicsEngine.class, resourcePath + "/rc/select_page.gif"));
        fitPageButton.setToolTipText(messages.getString("allPage"));
        fitPageButton.setBorderPainted(false);
        fitPageButton.setContentAreaFilled(false);
        toolbar.add(fitPageButton, gbc);

        fitWidthButton = new JRadioButton(SwingPainter.loadIcon(PreviewGraphicsEngine.class, resourcePath + "/rc/width.gif"));
        fitWidthButton.setSelectedIcon(SwingPainter.loadIcon(PreviewGraphicsEngine.class, resourcePath + "/rc/select_width.gif"));
        fitWidthButton.setToolTipText(messages.getString("widthPage"));
        fitWidthButton.setBorderPainted(false);
        fitWidthButton.setContentAreaFilled(false);
        toolbar.add(fitWidthButton, gbc);

        fitHeightButtonRadio = new JRadioButton(SwingPainter.loadIcon(PreviewGraphicsEngine.class, resourcePath + "/rc/height.gif"));
        fitHeightButtonRadio.setSelectedIcon(SwingPainter.loadIcon(PreviewGraphicsEngine.class, resourcePath + "/rc/select_height.gif"));
        fitHeightButtonRadio.setToolTipText(messages.getString("heightPage"));
        fitHeightButtonRadio.setBorderPainted(false);
        fitHeightButtonRadio.setContentAreaFilled(false);

        toolbar.add(fitHeightButtonRadio, gbc);

        fitGroup.add(fitPageButton);
        fitGroup.add(fitWidthButton);
        fitGroup.add(fitHeightButtonRadio);

        // Fit page starts selected, but this only marks the button; no zoom happens until it is
        // clicked.
        fitPageButton.setSelected(true);

        JSeparator jSeparator = new JSeparator(JSeparator.VERTICAL);
        jSeparator.setPreferredSize(new Dimension(2, 34));
        toolbar.add(jSeparator, gbc);

        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets = new Insets(0, 5, 0, 0);

        zoomOutButton = new JRadioButton(SwingPainter.loadIcon(PreviewGraphicsEngine.class, resourcePath + "/rc/less.gif"));
        zoomOutButton.setToolTipText(messages.getString("less"));
        zoomOutButton.setBorder(BorderFactory.createEmptyBorder());

        toolbar.add(zoomOutButton, gbc);

        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.fill = GridBagConstraints.BOTH;

        // Range 25 to 400 percent, starting at 100; setZoomPercent clamps to the same bounds.
        zoomSlider = new JSlider(25, 400, 100);
        zoomSlider.setOrientation(JSlider.HORIZONTAL);
        zoomSlider.setPaintTicks(true);
        zoomSlider.setUI(new CustomSliderUI());

        toolbar.add(zoomSlider, gbc);

        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 0, 0, 5);

        zoomInButton = new JRadioButton(SwingPainter.loadIcon(PreviewGraphicsEngine.class, resourcePath + "/rc/biger.gif"));
        zoomInButton.setToolTipText(messages.getString("more"));
        zoomInButton.setBorder(BorderFactory.createEmptyBorder());

        toolbar.add(zoomInButton, gbc);

        gbc.insets = new Insets(0, 0, 0, 0);

        JSeparator jSeparator1 = new JSeparator(JSeparator.VERTICAL);
        jSeparator1.setPreferredSize(new Dimension(2, 34));
        toolbar.add(jSeparator1, gbc);

        printButton = new JButton(SwingPainter.loadIcon(PreviewGraphicsEngine.class, resourcePath + "/rc/print.gif"));
        printButton.setToolTipText(messages.getString("print"));
        printButton.setBorderPainted(false);
        printButton.setContentAreaFilled(false);

        toolbar.add(printButton, gbc);

        return toolbar;
    }

    private JPanel createNavigationPanel() {
        JPanel panel = new JPanel();
        FlowLayout flowLayout = (FlowLayout) panel.getLayout();
        flowLayout.setHgap(0);

        firstButton = new JButton(SwingPainter.loadIcon(PreviewGraphicsEngine.class, resourcePath + "/rc/first.gif"));
        firstButton.setToolTipText(messages.getString("firstPage"));
        firstButton.setBorderPainted(false);
        firstButton.setContentAreaFilled(false);
        firstButton.setBorder(BorderFactory.createEmptyBorder());

        panel.add(firstButton);

        prevButton = new JButton(SwingPainter.loadIcon(PreviewGraphicsEngine.class, resourcePath + "/rc/prev.gif"));
        prevButton.setToolTipText(messages.getString("backPage"));
        prevButton.setBorderPainted(false);
        prevButton.setBorder(BorderFactory.createEmptyBorder());
        prevButton.setContentAreaFilled(false);
        panel.add(prevButton);

        pageField = new JFormattedTextField();
        pageField.setToolTipText(messages.getString("page"));

        try {
            AbstractDocument ad = (AbstractDocument) pageField.getDocument();
            // The filter, built from a format spec, limits what can be typed into the page field;
            // a bad spec ends in an unchecked exception.
            FormatDocumentFilter df = new FormatDocumentFilter(FieldFormatter.createFormat("text", "4;!0123456789"));
            ad.setDocumentFilter(df);
        } catch (ParseException pe) {
            throw new RuntimeException(pe);
        }
        pageField.setColumns(2);
        panel.add(pageField);
        // Shows 0 at this point, since pages is still empty; loadAndShow updates it once rendering
        // is done.
        pageCountLabel = new JLabel(String.valueOf(pages.size()));

        panel.add(new JLabel(messages.getString("of")));
        panel.add(pageCountLabel);

        nextButton = new JButton(SwingPainter.loadIcon(PreviewGraphicsEngine.class, resourcePath + "/rc/next.gif"));
        nextButton.setToolTipText(messages.getString("forwardPage"));
        nextButton.setBorderPainted(false);
        nextButton.setBorder(BorderFactory.createEmptyBorder());
        nextButton.setContentAreaFilled(false);
        panel.add(nextButton);

        lastButton = new JButton(SwingPainter.loadIcon(PreviewGraphicsEngine.class, resourcePath + "/rc/last.gif"));
        lastButton.setToolTipText(messages.getString("lastPage"));
        lastButton.setBorder(BorderFactory.createEmptyBorder());
        lastButton.setBorderPainted(false);
        lastButton.setContentAreaFilled(false);

        panel.add(lastButton);

        return panel;
    }

    private void registerListeners() {
        firstButton.addActionListener(this);
        prevButton.addActionListener(this);
        pageField.addActionListener(this);
        lastButton.addActionListener(this);

        nextButton.addActionListener(this);
        printButton.addActionListener(this);

        // Slider changes go to a separate listener and not to actionPerformed.
        zoomSlider.addChangeListener(new ZoomSliderListener(this));

        fitPageButton.addActionListener(this);
        fitWidthButton.addActionListener(this);
        fitHeightButtonRadio.addActionListener(this);

        zoomInButton.addActionListener(this);
        zoomOutButton.addActionListener(this);

        addWindowListener(new CloseListener(this));
    }

    private void createProgressPanel() {
        progressPanel = new JPanel();
        progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 0));
        progressBar = new JProgressBar();
        progressBar.setPreferredSize(new Dimension(130, 20));
        JLabel jLabel = new JLabel(messages.getString("prepare"));
        Font f = jLabel.getFont();
        jLabel.setFont(new Font(f.getFontName(), Font.BOLD, f.getSize()));
        progressPanel.add(jLabel);
        progressPanel.add(progressBar);
    }

    private void bindKeys() {
        // All four keystrokes below share one ZoomAction instance under different action names;
        // WHEN_IN_FOCUSED_WINDOW makes them fire wherever focus is in this frame.
        ZoomAction zoomAction = new ZoomAction(this);

        // zoom in
        KeyStroke F1 = KeyStroke.getKeyStroke(KeyEvent.VK_ADD, KeyEvent.CTRL_DOWN_MASK);
        pageCanvas.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(F1, "ADD");
        pageCanvas.getActionMap().put("ADD", zoomAction);

        // zoom out
        KeyStroke F2 = KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, KeyEvent.CTRL_DOWN_MASK);
        pageCanvas.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(F2, "MINUS");
        pageCanvas.getActionMap().put("MINUS", zoomAction);

        KeyStroke F3 = KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, KeyEvent.CTRL_DOWN_MASK);
        pageCanvas.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(F3, "EQUALS");
        pageCanvas.getActionMap().put("EQUALS", zoomAction);

        // close form
        KeyStroke F4 = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        pageCanvas.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(F4, "ESCAPE");
        pageCanvas.getActionMap().put("ESCAPE", zoomAction);

        // Registration sits here, so every constructed frame lands in openWindows.
        openWindows.add(this);
    }

    /**
     * Hides and disposes the frame, drops it from openWindows and sets PRINT_ENGINE back to
     * GraphicsEngine.
     */
    final void closeWindow() {
        setVisible(false);
        dispose();
        openWindows.remove(this);
        initEngine(GraphicsEngine.class);
    }

    public Image getPageImage() {
        return pageRenderer.getImage();
    }

    final void zoomAroundMouse(int direction) {
        // Steps by 20 percent of the current scale; at scale 1.0 with direction 1 this gives 120,
        // with direction -1 it gives 80.
        int zoomPercent = (int) (pageRenderer.getScale() * 100.0 + 20 * direction);
        Point mouse = pageCanvas.getMousePosition();
        zoomSlider.setValue(zoomPercent);
        if (mouse != null) {
            int width = pageCanvas.getVisibleRect().width;
            // Moves the scroll position by a twentieth of the mouse offset less half the visible
            // size; with mouse.x 400, width 800 and direction 1 this is 400 + 20 - 400 = 20, and
            // with direction -1 it is -20, which the clamp below turns into 0.
            mouse.x += (mouse.x / 20) * direction - width / 2;
            if (mouse.x < 0) mouse.x = 0;
            int height = pageCanvas.getVisibleRect().height;
            mouse.y += (mouse.y / 20) * direction - height / 2;
            if (mouse.y < 0) mouse.y = 0;
            pageCanvas.getHorizontalScrollBar().setValue(pageCanvas.getHorizontalScrollBar().getValue() + mouse.x);
            // The scroll bars move only when the mouse is over the canvas; getMousePosition gives
            // null otherwise.
            pageCanvas.getVerticalScrollBar().setValue(pageCanvas.getVerticalScrollBar().getValue() + mouse.y);
        }
    }

    final void setZoomPercent(int percent) {
        // Clamps to the slider's range; for example 500 becomes 400, which is scale 4.0.
        if (percent < 25) percent = 25;
        else if (percent > 400) percent = 400;
        double scale = percent / 100.0;

        // Skips redrawing when the clamped scale equals the current one.
        if (scale == pageRenderer.getScale()) {
            return;
        }
        applyZoom(scale);
    }

    private void applyZoom(double scale) {
        if (scale == pageRenderer.getScale()) return;
        // At the limits of 4.0 and 0.25 the matching zoom button is disabled.
        zoomInButton.setEnabled(scale < 4.0);
        zoomOutButton.setEnabled(scale > 0.25);
        pageRenderer.setScale(scale);
        // Redraws the current page at the new scale.
        showPage(pageIndex);
    }

    private void printDocument() {
        try {
            PrinterJob pj = PrinterJob.getPrinterJob();
            if (pj != null) {
                pj.setJobName("Printing");
                PageFormat pf = pj.defaultPage();
                Paper paper = pf.getPaper();
                // Sets the imageable area to the full sheet, so PagePrinter is handed a page
                // format with no margins.
                paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());
                pf.setPaper(paper);
                if (printProperties != null && "landscape".equals(printProperties.getProperty("awt.print.orientation"))) {
                    pf.setOrientation(PageFormat.LANDSCAPE);
                } else {
                    pf.setOrientation(PageFormat.PORTRAIT);
                }
                pj.setPrintable(new PagePrinter(pages), pf);
                // Prints only if the user confirms the dialog; cancelling leaves the job
                // unprinted.
                if (pj.printDialog()) {
                    pj.print();
                }
            }
        } catch (Exception pe) {
            // Any failure is rethrown unchecked with only the message kept.
            throw new RuntimeException(pe.getMessage());
        }
    }


    private void renderPages(Object graphicsEngine) throws InterpreterException {
        try {
            java.util.Vector pd = new Vector();
            // A Vector is taken as one item per element; any other object is wrapped as a single
            // item.
            if (printData instanceof Vector) {
                pd = (Vector) printData;
            } else pd.addElement(printData);

            for (int i = 0; i < pd.size(); i++) {
                Object res = null;
                Object pObject = pd.elementAt(i);
                Hashtable dataTable;
                // Hashtable items go to the script as they are; any other item is wrapped under
                // the key "user-data".
                if (pObject instanceof Hashtable) {
                    dataTable = (Hashtable) pObject;
                } else {
                    dataTable = new Hashtable();
                    dataTable.put("user-data", pObject);
                }

                // Each script call holds the frame's lock, so other code that synchronizes on
                // getLock cannot run at the same time.
                synchronized (getLock()) {
                    AppContext2.invokeScript(printFunction, new Object[]{dataTable});
                }

                // A new page is started between items but not after the last; for three items this
                // gives two newPage calls.
                if (pd.size() > 1 && i + 1 < pd.size() && graphicsEngine instanceof PreviewGraphicsEngine) {
                    ((PreviewGraphicsEngine) graphicsEngine).newPage(true);
                }
            }
            if (graphicsEngine != null && graphicsEngine instanceof GraphicsEngine)
                ((GraphicsEngine) graphicsEngine).dispose();

        } catch (Throwable le) {
            // Any Throwable, script failures included, is printed and then passed to the error
            // script instead of being rethrown.
            le.printStackTrace();
            AppContext2.invokeScript(errorFunction, new Object[]{le});
        }
    }

    private void nextPage() {
        int pageCount = pages.size();
        if (pageIndex > pageCount - 1) return;
        showPage(++pageIndex);
        updateButtons();
    }

    private void previousPage() {
        if (pageIndex < 0) return;
        showPage(--pageIndex);
        updateButtons();
    }

    private void gotoPageFromField() {
        String index = pageField.getText();
        if (index == null || index.length() < 1) {
            index = String.valueOf(pageIndex + 1);
        }
        try {
            // Converts the one-based text to an index; for "3" that is 2, and the page is shown
            // only if 2 is below the page count.
            int i = Integer.parseInt(index) - 1;
            // Numbers out of range are ignored silently and leave the current page as it is.
            if (i >= 0 && i < getPageCount()) {
                pageIndex = i;
                showPage(pageIndex);
                updateButtons();
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public void loadAndShow() throws InterpreterException {
        // The frame is packed, placed and made visible before rendering starts, so the user sees
        // the window while the pages are prepared.
        pack();
        ComponentUtils.placeWindow(this);
        super.setVisible(true);


        if (printFunction != null && printData != null) {
            // The animator drives the progress bar while renderPages runs; it is stopped once the
            // first page is shown.
            ProgressAnimator pa = new ProgressAnimator(this, progressBar, 10);
            pa.start();
            PreviewGraphicsEngine graphicsEngine = PreviewGraphicsEngine.getPreviewInstance("preview-print-module");
            // Points PRINT_ENGINE at the preview engine so that the script's output is recorded as
            // pages rather than drawn.
            initEngine(PreviewGraphicsEngine.class);
            renderPages(graphicsEngine);
            // Replaces the page list with whatever the preview engine recorded.
            pages = graphicsEngine.getPages();
            pageCountLabel.setText(Integer.toString(pages.size()));
            // An empty result leaves the canvas blank, since showPage would throw for index 0.
            if (!pages.isEmpty()) showPage(0);
            pa.stopAnimation();
        }
        // Called even when nothing was rendered, so with no pages every navigation button ends up
        // disabled.
        updateButtons();
        progressPanel.setVisible(false);
        repaint();
        setExtendedState(MAXIMIZED_VERT);
    }

    @Override
    public void setVisible(boolean visible) {
        // Hiding goes straight to the superclass, while showing always runs the full loadAndShow,
        // so each setVisible(true) renders the pages again.
        if (!visible) {
            super.setVisible(visible);
        } else {
            try {
                loadAndShow();
            } catch (InterpreterException il) {
                throw new RuntimeException(il.getMessage());
            }
        }
    }

    private void showPage(int index) {
        // Out-of-range indexes throw instead of being clamped.
        if (index < 0 || index >= pages.size()) {
            throw new RuntimeException("incorrect page index:" + index);
        }

        try {
            StringBuffer buffer = (StringBuffer) pages.elementAt(index);
            Dimension pageDim = pageRenderer.getPageDimension();

            // The canvas takes the scaled page size; an 842 by 594 page at scale 1.5 becomes 1263
            // by 891.
            pageCanvas.setPageSize((int) (pageDim.width * pageRenderer.getScale()), (int) (pageDim.height * pageRenderer.getScale()));
            // PRINT_ENGINE has to name GraphicsEngine before the page source is run, so that
            // replaying draws into the renderer's graphics.
            initEngine(GraphicsEngine.class);
            // Called for its effect of binding the engine to the offscreen graphics; the returned
            // instance is not kept.
            GraphicsEngine.getInstance(pageRenderer.getGraphics());
            LispInterpreter interpreter = LispInterpreter.getInstance();
            // Runs the stored page source, which paints into the offscreen image read on the next
            // line.
            interpreter.evalString(buffer.toString(), null);
            Image image = pageRenderer.getImage();
            pageCanvas.setPageImage(image);
            pageField.setText(String.valueOf(index + 1));

            updateButtons();
        } catch (Exception lle) {
            throw new RuntimeException(lle.getMessage(), lle);
        }
    }

    private void updateButtons() {
        int pagecount = pages.size();
        boolean canBack = pageIndex > 0;
        // Forward is possible while more than one page remains from the current one; with five
        // pages, index 3 gives 2 and is enabled, index 4 gives 1 and is not.
        boolean canForward = pagecount - pageIndex > 1;
        prevButton.setEnabled(canBack);
        firstButton.setEnabled(canBack);
        nextButton.setEnabled(canForward);
        lastButton.setEnabled(canForward);
    }

    public void initEngine(Class engineClass) {
        try {
            LispInterpreter interpreter = LispInterpreter.getInstance();
            AttributeStore2 module = interpreter.getModule("print");
            String engine = engineClass.getName();
            // Defines PRINT_ENGINE in the interpreter's "print" module as a structure that
            // includes the given Java class; showPage, loadAndShow and closeWindow each switch it
            // this way.
            interpreter.evalString("(defstruct PRINT_ENGINE (includej \"" + engine + "\"))", module);
        } catch (Exception e) {
            // The cause is not kept, only the class that failed.
            throw new RuntimeException("Can't initialize print engine:" + engineClass);
        }
    }

    private int getPageCount() {
        return pages.size();
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        Object source = actionEvent.getSource();

        if (source == firstButton) {
            // The assignment happens inside the argument, so pageIndex is already 0 when the page
            // is drawn.
            showPage(pageIndex = 0);
        } else if (source == prevButton) {
            previousPage();
        } else if (source == pageField) {
            gotoPageFromField();
        } else if (source == nextButton) {
            nextPage();
        } else if (source == lastButton) {
            showPage(pageIndex = getPageCount() - 1);
        } else if (source == printButton) {
            printDocument();
        } else if (source == fitWidthButton) {
            double scale = pageCanvas.getWidth() / pageWidth;
            // Because the canvas height cancels out, this holds when the scale is above 1; then
            // the vertical scroll bar width is taken from the usable width.
            if ((pageCanvas.getHeight() * scale) > pageCanvas.getHeight())
                scale = (pageCanvas.getWidth() - pageCanvas.getVerticalScrollBar().getWidth()) / pageWidth;
            autoZoom = false;
            // The slider change starts the zoom; this branch does not call applyZoom itself.
            zoomSlider.setValue((int) (scale * 100));
        } else if (source == fitHeightButtonRadio) {
            double scale = pageCanvas.getHeight() / pageHeight;
            // As for the width, this holds when the height scale is above 1, and then the
            // horizontal scroll bar height is taken off.
            if ((pageCanvas.getWidth() * scale) > pageCanvas.getWidth())
                scale = (pageCanvas.getHeight() - pageCanvas.getHorizontalScrollBar().getHeight()) / pageHeight;
            autoZoom = false;
            zoomSlider.setValue((int) (scale * 100));
        } else if (source == fitPageButton) {
            double widthScale = pageCanvas.getWidth() / pageWidth;
            double heightScale = pageCanvas.getHeight() / pageHeight;
            autoZoom = false;
            // Takes the smaller ratio so the whole page fits; a canvas of 800 by 600 and a page of
            // 594 by 842 give 1.35 and 0.71, so the slider is set to 71.
            zoomSlider.setValue((int) ((widthScale > heightScale ? heightScale : widthScale) * 100));
        } else if (source == zoomInButton)
            zoomAroundMouse(1);
        else if (source == zoomOutButton)
            zoomAroundMouse(-1);
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent evt) {
        // Wheel turns zoom only while Control is held; a negative rotation zooms in, anything else
        // zooms out.
        if (evt.isControlDown()) {
            if (evt.getWheelRotation() < 0) {
                zoomAroundMouse(1);
            } else {
                zoomAroundMouse(-1);
            }
        }
    }

    public static void disposeAll() {
        // Disposes every registered frame but leaves them all in openWindows; only closeWindow
        // removes entries.
        for (Iterator iterator = openWindows.iterator(); iterator.hasNext(); ) {
            JFrame f = (JFrame) iterator.next();
            f.dispose();
        }
    }

    /**
     * Gives other code the same monitor that renderPages holds while a print script runs.
     */
    public Object getLock() {
        return lock;
    }
}
