package com.melrinia.harver.print;

import com.melrinia.util.AttributeStore2;
import com.melrinia.util.LispInterpreter;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.Vector;

/**
 * Prints pages given as Lisp print command text via {@link Printable}
 */
public class PagePrinter implements Printable {
    private Vector pages;// буфер

    @SuppressWarnings("unused")
	private PagePrinter() {
    }

    /**
     * Запоминаем буфер для печати.
     *
     * @param pages   Массив страниц.
     */
    public PagePrinter(Vector pages) {
        super();
        this.pages = pages;
    }

    @Override
    public int print(Graphics g, PageFormat pageFormat, int pageIndex)
            throws PrinterException {

        // Returning NO_SUCH_PAGE past the last buffer tells the print system the job is done.
        if (pageIndex > pages.size()-1) // Работаем постранично - возвращаем управление
            return NO_SUCH_PAGE;

        Graphics2D g2d = (Graphics2D) g;
        g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY()); // Сдвиг от верхнего левого угла

        StringBuffer sb = (StringBuffer) pages.elementAt(pageIndex);

        LispInterpreter interpreter = LispInterpreter.getInstance();
        // PRINT_ENGINE is redefined before every page so that the "print" module calls go to
        // GraphicsEngine bound to this page's Graphics2D.
        declarePrintEngine(GraphicsEngine.class);
        GraphicsEngine engine = GraphicsEngine.getInstance(g2d);

        //Interpret PRINT commands in Lisp interpreter
        try {
            interpreter.evalString(sb.toString(), null);
        } catch (Throwable e) {
            e.printStackTrace();
            // Any interpreter failure aborts printing as a PrinterException, and the engine is
            // disposed either way.
            throw new PrinterException(e.getMessage());
        } finally {
            engine.dispose();
        }
        return PAGE_EXISTS;
    }

    /**
     * Declares the PRINT_ENGINE structure in the "print" module
     * based on the given engine class
     *
     */
    private void declarePrintEngine(Class engine) {
        try {
            LispInterpreter interpreter = LispInterpreter.getInstance();
            AttributeStore2 astore = interpreter.getModule("print");
            final String engineClass = engine.getName();

            interpreter.evalString("(defstruct PRINT_ENGINE (includej " +
                    "\"" + engineClass + "\"))", astore);
        } catch (Exception e) {
            throw new RuntimeException("Can't initialize print engine:" + engine);
        }
    }
}
